package com.brilabex.communications.client.shapes;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.things.EdgeThingShape;
import com.brilabex.communications.client.things.EdgeThingTemplate;
import com.brilabex.communications.client.things.exceptions.ConfigurationPersistenceException;
import com.brilabex.communications.client.utilities.FileUtilities;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thing shape that provides file transfer capabilities for Things.
 **/
@com.brilabex.metadata.annotations.BrilabexDataShapeDefinitions(dataShapes = {
		@com.brilabex.metadata.annotations.BrilabexDataShapeDefinition(name = "FileTransferConfiguration", fields = {
				@BrilabexFieldDefinition(name = "BlockSize", baseType = "NUMBER"),
				@BrilabexFieldDefinition(name = "MaxFileSize", baseType = "NUMBER") }),
		@com.brilabex.metadata.annotations.BrilabexDataShapeDefinition(name = "VirtualDirectoryList", fields = {
				@BrilabexFieldDefinition(name = "name", baseType = "STRING"),
				@BrilabexFieldDefinition(name = "virtualDir", baseType = "STRING") }) })
public class FileTransferThingShape extends EdgeThingShape {
	
	private static final Logger LOG = LoggerFactory.getLogger(FileTransferThingShape.class);
	
	private static final String FILE_TRANSFER_CONFIGURATION_DATASHAPE = "FileTransferConfiguration";
	
	private static final String BLOCK_SIZE_SETTING = "BlockSize";
	
	private static final String MAX_FILE_SIZE_SETTING = "MaxFileSize";
	
	private static final String VIRTUAL_DIRS_CONF_FILE_SUFFIX = "virtualDirs.json";
	
	// Table passed to onConfigure; updateIntegerConfigurationValue reads and rewrites its first
	// row.
	private InfoTable configuration;
	
	// Rows with "name" and "virtualDir"; every virtual path resolves through this list.
	private InfoTable virtualDirectoryList;
	
	private String _stagingPath;
	
	/**
	 * File block size
	 **/
	private int _blockSize;
	
	/**
	 * Max file size
	 **/
	private long _maxFileSize;
	
	/**
	 * enum for tracking the open file handle mode.
	 */
	private enum FileMode {
		/**
		 * Open handle for read only operations
		 */
		READ,
		/**
		 * Open handle for write operations
		 */
		WRITE,
		
		/**
		 * Open handle for append operation
		 */
		APPEND
	}

	/**
	 * Thing name to bind to
	 *
	 * @param identifier
	 *            Name of the Thing
	 * @param usesNamespace
	 */
	public FileTransferThingShape(EdgeThingTemplate thingInstance, String identifier, boolean usesNamespace) {
		super(thingInstance, identifier, usesNamespace);
		// The client or its configurator can be absent at construction; both fields then stay 0
		// until onAfterBinding finds them.
		if (getThingInstance().getClient() != null && getThingInstance().getClient().getClientConfigurator() != null) {
			this._blockSize = getThingInstance().getClient().getClientConfigurator().getBlockSize();
			this._maxFileSize = getThingInstance().getClient().getClientConfigurator().getMaxFileSize();
		}
	}
	
	@Override
	public void onAfterBinding() {
		super.onAfterBinding();
		// Read again after binding so the values come from the client configurator even when it
		// was not available in the constructor.
		if (getThingInstance().getClient() != null && getThingInstance().getClient().getClientConfigurator() != null) {
			this._blockSize = getThingInstance().getClient().getClientConfigurator().getBlockSize();
			this._maxFileSize = getThingInstance().getClient().getClientConfigurator().getMaxFileSize();
		}
		
	}
	
	@Override
	public InfoTable initialConfiguration() {
		ValueCollection defaults = new ValueCollection();
		// The client configurator's default sizes seed the stored configuration only; _blockSize
		// and _maxFileSize are read from the client configurator.
		defaults.put(BLOCK_SIZE_SETTING, new IntegerPrimitive(ClientConfigurator.Defaults.BlockSize));
		defaults.put(MAX_FILE_SIZE_SETTING, new LongPrimitive(ClientConfigurator.Defaults.MaxFileSize));
		InfoTable it = new InfoTable();
		it.addRow(defaults);
		it.setDataShape(getDataShapeDefinition(FILE_TRANSFER_CONFIGURATION_DATASHAPE));
		return it;
	}
	
	@Override
	public void onConfigure(InfoTable configuration) {
		this.configuration = configuration;
		// On failure virtualDirectoryList keeps its previous value, which is null on the first
		// configure; getVirtualDirs then yields an empty map.
		try {
			virtualDirectoryList = loadVirtualDirectoryList();
		} catch (Exception e1) {
			LOG.warn("Failed to load virtual file list from disk.");
		}
		// An empty staging path means none; GetTransferInfo then omits stagingDir.
		this._stagingPath = "";
	}
	
	/**
	 * @return the virtual directory names mapped to their locations
	 */
	private Map<String, File> getVirtualDirs() {
		// LinkedHashMap keeps the stored row order. For a duplicate name, the later row's
		// directory wins but keeps the first position.
		Map<String, File> map = new LinkedHashMap<>();
		if(virtualDirectoryList != null) {
			for(ValueCollection row : virtualDirectoryList.getRows()) {
				map.put(row.getStringValue("name"), new File(row.getStringValue("virtualDir")));
			}
		}
		// A fresh map is built on every call, so changes to virtualDirectoryList show up immediately.
		return Collections.unmodifiableMap(map);
	}
	
	/**
	 * @return the _blockSize
	 */
	public int getBlockSize() {
		return _blockSize;
	}
	
	/**
	 * @return the _maxFileSize
	 */
	public long getMaxFileSize() {
		return _maxFileSize;
	}
	
	/**
	 * Updates the in memory block size.
	 * @param size
	 */
	public void setBlockSize(int size) {
		this._blockSize = size;
	}
	
	public void setMaxFileSize(long size) {
		this._maxFileSize = size;
	}
	
	public void addVirtualDirectory(String name, String virtualDir) throws FileNotFoundException {
		File virtualDirFile = new File(virtualDir);
		
		//Don't clutter our virtual directory list with invalid entries.
		FileUtilities.checkFileExists(virtualDirFile);
		
		// Duplicate names are not rejected; getVirtualDirs resolves the name to the later
		// directory.
		ValueCollection newRow = new ValueCollection();
		newRow.put("name", new StringPrimitive(name));
		newRow.put("virtualDir", new StringPrimitive(virtualDir));
		// The row stays in memory even if the save below fails, so the running list and the file
		// on disk can differ until a later save succeeds.
		virtualDirectoryList.addRow(newRow);

		try
		{
			saveVirtualDirectoryList(virtualDirectoryList);
		}
		catch (ConfigurationPersistenceException e)
		{
			LOG.warn("Failed to save VirtualDirectories configuration change", e);
		}
	}
	
	private void saveVirtualDirectoryList(InfoTable directoryList) throws ConfigurationPersistenceException
	{
		// A null list writes nothing and leaves any existing file untouched.
		if (directoryList == null) {
			return;
		}
		
		File configurationFile = null;
		FileOutputStream stream = null;
		
		try
		{
			configurationFile = getVirtualDirSettingsFile();
			// FileOutputStream truncates, so the file is fully rewritten with the current list.
			stream = new FileOutputStream(configurationFile);
			saveLocalConfigurationFile(directoryList, stream);
		}
		catch (Exception e)
		{
			throw new ConfigurationPersistenceException("Failed to save virtual directory configuration.", e);
		}
		finally
		{
			if(stream != null)
			{
				try
				{
					stream.close();
				}
				catch(IOException e)
				{
					LOG.warn("Failed to close file " + configurationFile.getAbsolutePath());
				}
			}
		}
	}
	
	private InfoTable loadVirtualDirectoryList() throws ConfigurationPersistenceException, MalformedURLException
	{
		File configurationFile = getVirtualDirSettingsFile();
		
		// With no saved file the list starts empty but carries the VirtualDirectoryList shape, so
		// rows can be added to it.
		if (!configurationFile.exists()) {
			InfoTable it = new InfoTable();
			it.setDataShape(getDataShapeDefinition("VirtualDirectoryList"));
			return it;
		}
		
		return loadLocalConfigurationFile(configurationFile);
	}
	
	/**
	 * Resolves a virtual path, whose first segment names a virtual directory, to an absolute file system path.
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	private String getVirtualPath(String path) throws IOException {
		// path must be non-empty and start with a separator. The first segment names the virtual
		// directory; the rest is appended below that directory's location.
		String absolutePath = "";
		String childPath = "";
		String virtualDir = "";
		
		//Move past the base virtual directory.
		if(path.indexOf(File.separator, 1) > 0) {
			// Searching from index 1 skips the leading separator. For example, "/logs/a/b.txt"
			// gives virtualDir "logs" and childPath "/a/b.txt".
			virtualDir = path.substring(1, path.indexOf(File.separator, 1));
			childPath = path.substring(path.indexOf(File.separator, 1));
		}
		else {
			// A path with no second separator, such as "/logs", names only the virtual directory,
			// so childPath stays "".
			virtualDir = path.substring(1);
		}
		
		if(getVirtualDirs().get(virtualDir) == null) {
			throw new FileNotFoundException("Virtual directory '" + virtualDir + "' not found");
		}
		
		// Only the virtual directory's base is made canonical; childPath is appended as given.
		absolutePath = getVirtualDirs().get(virtualDir).getCanonicalPath();
		
		if(absolutePath == null) {
			throw new FileNotFoundException("Virtual directory '" + virtualDir + "' not found");
		}
		
		// For example, with "logs" mapped to /var/app/logs, "/logs/a/b.txt" resolves to
		// /var/app/logs/a/b.txt.
		return absolutePath + FileUtilities.separatorsToSystem(childPath);
	}
	
	private String getStagingPath() {
		return _stagingPath;
	}

	/**
	 * Get a list of files and/or directories on the Edge Thing
	 *
	 * @param path
	 *            Root path
	 * @return List of files and/or directories
	 * @throws Exception
	 */
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(name = "BrowseDirectory", description = "Get a list of files and/or directories on the Edge Thing")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE")
	public InfoTable BrowseDirectory(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path)
					throws Exception {
		// Separators are converted before browse, so its lone-separator root test works for either
		// separator style.
		path = FileUtilities.separatorsToSystem(path);
		return browse(path, null, false);
	}

	/**
	 * List files in a directory
	 *
	 * @param path
	 *            Root path
	 * @param nameMask
	 *            File name mask
	 * @return List of files
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "ListFiles", description = "List files in a directory")
	@BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE")
	public InfoTable ListFiles(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "nameMask", description = "", baseType = "STRING") String nameMask)
					throws Exception {
		path = FileUtilities.separatorsToSystem(path);
		return browse(path, nameMask, true);
	}

	/**
	 * List directories in a directory
	 *
	 * @param path
	 *            Root path
	 * @return List of directories
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "ListDirectories", description = "List directories in a directory")
	@BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE")
	public InfoTable ListDirectories(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path)
					throws Exception {
		InfoTable result = new InfoTable();
		result.addField(new FieldDefinition("name", BaseTypes.STRING));
		result.addField(new FieldDefinition("path", BaseTypes.STRING));
		result.addField(new FieldDefinition("parentPath", BaseTypes.STRING));
		
		path = FileUtilities.separatorsToSystem(path);
		
		getDirectories(result, path, 1); // depth of 1 implies only start directory.
		return result;
	}

	/**
	 * Get directory structure
	 *
	 * @return The current directory structure
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetDirectoryStructure", description = "Get directory structure")
	@BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE")
	public InfoTable GetDirectoryStructure() throws Exception {
		InfoTable result = new InfoTable();
		result.addField(new FieldDefinition("name", BaseTypes.STRING));
		result.addField(new FieldDefinition("path", BaseTypes.STRING));
		result.addField(new FieldDefinition("parentPath", BaseTypes.STRING));

		ValueCollection values = new ValueCollection();
		// The root row comes first; the virtual directories that follow list "/" as their
		// parentPath.
		values.put("name", new StringPrimitive("/"));
		values.put("path", new StringPrimitive("/"));
		values.put("parentPath", new StringPrimitive(""));
		result.addRow(values);

		getDirectories(result, FileUtilities.SYSTEM_SEPARATOR_STRING, -1); // depth of -1 implies recursive.
		return result;
	}

	/**
	 * Start a file transfer
	 *
	 * @param tid
	 *            Transfer ID
	 * @param path
	 *            File path
	 * @param mode
	 *            Transfer mode
	 */
	@BrilabexServiceDefinition(name = "StartFileTransfer", description = "Start a file transfer")
	@BrilabexServiceResult(name = "result", description = "", baseType = "NOTHING")
	public void StartFileTransfer(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "tid", description = "", baseType = "STRING") String tid,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "mode", description = "", baseType = "STRING") String mode) {
		// Nothing is prepared here; the transfer itself runs through the read and write services.
		LOG.info("Starting file transfer. tid: {}, path: {}, mode: {}", tid, path, mode);
	}

	/**
	 * Complete a file transfer
	 *
	 * @param job
	 *            Job
	 */
	@BrilabexServiceDefinition(name = "CompleteFileTransfer", description = "Complete a file transfer")
	@BrilabexServiceResult(name = "result", description = "", baseType = "NOTHING")
	public void CompleteFileTransfer(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "job", description = "", baseType = "INFOTABLE") InfoTable job) {
		// Missing tid or message fields default to "".
		ValueCollection row = job.getFirstRow();
		String tid = FileUtilities.getStringParam(row, "tid", "");
		String msg = FileUtilities.getStringParam(row, "message", "");
		LOG.info("Completed file transfer. tid: {}, message: {}", tid, msg);
	}

	/**
	 * Cancel a file transfer
	 *
	 * @param job
	 *            Job
	 */
	@BrilabexServiceDefinition(name = "CancelFileTransfer", description = "Cancel a file transfer")
	@BrilabexServiceResult(name = "result", description = "", baseType = "NOTHING")
	public void CancelFileTransfer(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "job", description = "", baseType = "INFOTABLE") InfoTable job) {
		ValueCollection row = job.getFirstRow();
		String tid = FileUtilities.getStringParam(row, "tid", "");
		String msg = FileUtilities.getStringParam(row, "message", "");
		LOG.warn("File transfer has been canceled. tid: {}, reason: {}", tid, msg);
	}

	/**
	 * Get general transfer info
	 *
	 * @return Block size, max file size and, when set, the staging directory
	 */
	@BrilabexServiceDefinition(name = "GetTransferInfo", description = "Get general transfer info")
	@BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE")
	public InfoTable GetTransferInfo() {
		ValueCollection result = new ValueCollection();
		result.put("blockSize", new IntegerPrimitive(new Integer(getBlockSize())));
		result.put("maxFileSize", new LongPrimitive(new Long(getMaxFileSize())));
		// stagingDir is only reported when a staging path is set.
		if (StringUtilities.isNonEmpty(getStagingPath())) {
			result.put("stagingDir", new StringPrimitive(getStagingPath()));
		}
		return result.toInfoTable();
	}

	/**
	 * Get a list of files and subdirectories within the directory specified by path.
	 *
	 * @param path
	 *            Path
	 * @param nameMask
	 *            File name mask
	 * @param filesOnly
	 *            List files only
	 * @return The list of file and subdirectories in the specified directory.
	 * @throws Exception
	 */
	private InfoTable browse(String path, String nameMask, boolean filesOnly) throws Exception {
		InfoTable result = new InfoTable();
		result.addField(new FieldDefinition("fileType", BaseTypes.STRING));
		result.addField(new FieldDefinition("lastModifiedDate", BaseTypes.DATETIME));
		result.addField(new FieldDefinition("name", BaseTypes.STRING));
		result.addField(new FieldDefinition("path", BaseTypes.STRING));
		result.addField(new FieldDefinition("size", BaseTypes.NUMBER));
		
		// An empty path or a lone separator is the virtual root, which has no disk location of its
		// own.
		if((path.length() < 1) || ((path.length() == 1) && path.startsWith(FileUtilities.SYSTEM_SEPARATOR_STRING))) {
			// Return list of virtual directories
			if(filesOnly != true) {
				for(Map.Entry<String, File> virDirEntry : getVirtualDirs().entrySet()) {
					ValueCollection row = new ValueCollection();
					File virFile = virDirEntry.getValue();
					row.put("fileType", new StringPrimitive("D"));
					// lastModified returns 0 when the mapped directory does not exist.
					row.put("lastModifiedDate", new DatetimePrimitive(new Long(virFile.lastModified())));
					row.put("name", new StringPrimitive(virDirEntry.getKey()));
					row.put("path", new StringPrimitive("/" + virDirEntry.getKey()));
					row.put("size", new NumberPrimitive(new Integer(0)));
					result.addRow(row);
				}
			}
			return result;
		}
		
		FileUtilities.validatePath(path);

		String fullPath = getVirtualPath(path);
		
		File file = new File(fullPath);

		FileUtilities.checkFileExists(file);

		// null when the path is not a directory or cannot be read; the result is then empty.
		File[] children = file.listFiles();
		
		if (children != null) {
			for (File childFile : file.listFiles()) {
				if (!StringUtilities.isNullOrEmpty(nameMask)) {
					// nameMask is a Java regular expression that must match the whole name. For
					// example, ".*\\.txt" matches "a.txt" but "txt" does not.
					if (!childFile.getName().matches(nameMask)) {
						continue;
					}
				}
				ValueCollection row = new ValueCollection();
				boolean isDir = childFile.isDirectory();
				if (filesOnly) {
					if (!isDir) {
						String fileType = "F";
						if (childFile.isDirectory()) {
							fileType = "D";
						}
						row.put("fileType", new StringPrimitive(fileType));
						row.put("lastModifiedDate", new DatetimePrimitive(new Long(childFile.lastModified())));
						row.put("name", new StringPrimitive(childFile.getName()));
						// The path column holds the requested directory, not the child's own path;
						// clients join it with name.
						row.put("path", FileUtilities.pathStringPrimitive(path));
						row.put("size", new NumberPrimitive(new Long(childFile.length())));
						result.addRow(row);
					}
				} else {
					String fileType = "F";
					if (childFile.isDirectory()) {
						fileType = "D";
					}
					row.put("fileType", new StringPrimitive(fileType));
					row.put("lastModifiedDate", new DatetimePrimitive(new Long(childFile.lastModified())));
					row.put("name", new StringPrimitive(childFile.getName()));
					row.put("path", FileUtilities.pathStringPrimitive(path));
					row.put("size", new NumberPrimitive(new Long(childFile.length())));
					result.addRow(row);
				}
			}
		}
		return result;
	}
	
	/**
	 * Recursively search directories for all directories in a given root directory.
	 *
	 * @param it
	 *            InfoTable result
	 * @param path
	 *            Path to recursively start searching
	 * @param depth
	 *            Depth of recursion. Set to -1 for unlimited recursions. Set to 0 to cancel recursion and only return first level
	 *            of directories.
	 * @throws Exception
	 */
	private void getDirectories(InfoTable it, String path, int depth) throws Exception {
		FileUtilities.validatePath(path);
		File relFileObj = new File(path);
		// The lone separator is the virtual root; it has no disk location, so it lists the
		// configured virtual directories.
		if(relFileObj.getPath().equals(File.separator)) {
			//List base directory.
			for(Map.Entry<String, File> dirEntry : getVirtualDirs().entrySet()) {
				ValueCollection values = new ValueCollection();
				
				values.put("name", new StringPrimitive(dirEntry.getKey()));
				values.put("path", FileUtilities.pathStringPrimitive("/" + dirEntry.getKey()));
				values.put("parentPath", FileUtilities.pathStringPrimitive("/"));
				it.addRow(values);

				// Builds the virtual child path, for example "/" + "logs" gives "/logs", which
				// getVirtualPath can resolve on the next level.
				String dirPath = relFileObj.getPath() + dirEntry.getKey();
				// A depth of -1 stays negative when decremented, so recursion never stops. A depth
				// of 1 lists only the start directory. A depth of 2 adds one level below it.
				if(depth < 0 || depth > 1) {
					// depth is decremented for the child call and restored afterwards, so every
					// sibling recurses with the same depth.
					depth--;
					getDirectories(it, dirPath, depth);
					depth++;
				}
			}
			return;
		}
		String absPath = getVirtualPath(path);
		File root = new File(absPath);
		
		File[] dirs = root.listFiles(FileUtilities.DIR_FILTER);
		if (dirs != null) {
			for (File dir : dirs) {
				// Row paths stay virtual (rooted at the virtual directory name), never the
				// resolved disk path.
				String dirPath = new File(relFileObj, dir.getName()).getPath();
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(dir.getName()));
				values.put("path", FileUtilities.pathStringPrimitive(dirPath));
				values.put("parentPath", FileUtilities.pathStringPrimitive(relFileObj.getPath()));
				it.addRow(values);

				if (depth < 0 || depth > 1) {
					depth--;
					getDirectories(it, dirPath, depth);
					depth++;
				}
			}
		}
	}

	/**
	 * Get info on a file
	 *
	 * @param path
	 *            File path
	 * @return The file information
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetFileInfo", description = "Get info on a file")
	@BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE")
	public InfoTable GetFileInfo(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path)
					throws Exception {

		FileUtilities.validatePath(path);
		
		path = FileUtilities.separatorsToSystem(path);
		
		String fullPath = getVirtualPath(path);

		File file = new File(fullPath);

		FileUtilities.checkFileExists(file);

		ValueCollection result = new ValueCollection();
		result.put("name", new StringPrimitive(file.getName()));

		result.put("size", new NumberPrimitive(file.length()));
		result.put("lastModifiedDate", new DatetimePrimitive(new Long(file.lastModified())));
		result.put("path", FileUtilities.pathStringPrimitive(path));
		return result.toInfoTable();
	}

	/**
	 * Get a file checksum
	 *
	 * @param path
	 *            File path
	 * @return Checksum
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetFileChecksum", description = "Get a file checksum")
	@BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE")
	public InfoTable GetFileChecksum(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path)
					throws Exception {
	
		FileUtilities.validatePath(path);

		path = FileUtilities.separatorsToSystem(path);
		
		String fullPath = getVirtualPath(path);
		
		File file = new File(fullPath);

		FileUtilities.checkFileExists(file);

		String checksum = hexMD5(file);

		ValueCollection result = new ValueCollection();
		result.put("result", new StringPrimitive(checksum));
		return result.toInfoTable();
	}

	/**
	 * Create a file from binary data
	 *
	 * @param path
	 *            File path
	 * @param data
	 *            Data
	 * @param overwrite
	 *            True to overwrite existing file
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "CreateBinaryFile", description = "Create a file from binary data")
	@BrilabexServiceResult(name = "result", description = "", baseType = "NOTHING")
	public void CreateBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "data", description = "", baseType = "BLOB") byte[] data,
			@BrilabexServiceParameter(name = "overwrite", description = "", baseType = "BOOLEAN") Boolean overwrite)
					throws Exception {
		FileUtilities.validatePath(path);
		
		path = FileUtilities.separatorsToSystem(path);
		
		File target = new File(getVirtualPath(path));
		if (!overwrite && target.exists()) {
			throw new Exception("Unable to overwrite file: " + target.getPath());
		}
		if (data == null) {
			throw new InvalidRequestException("No data provided", StatusCode.STATUS_NO_CONTENT);
		}

		FileOutputStream fos = null;
		try {
			// WRITE mode replaces any existing file and creates missing parent directories.
			fos = openFileForWrite(path, FileMode.WRITE);
			fos.write(data);
		} catch (Exception ex) {
			throw new Exception("Unable to Create File [" + path + "]", ex);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Read binary data from a file
	 *
	 * @param path
	 *            File path
	 * @return Binary data
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "ReadFromBinaryFile", description = "Read binary data from a file")
	@BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE")
	public InfoTable ReadFromBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "offset", description = "", baseType = "NUMBER") Double offset,
			@BrilabexServiceParameter(name = "count", description = "", baseType = "INTEGER") Integer count)
					throws Exception {

		if (count < 0) {
			throw new InvalidRequestException("Invalid count specified", StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		if (offset < 0.0) {
			throw new InvalidRequestException("Invalid offset specified", StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		// A fractional offset is truncated, so 10.7 reads from byte 10.
		long fileOffset = offset.longValue();
		FileUtilities.validatePath(path);
		
		path = FileUtilities.separatorsToSystem(path);
		
		String fullPath = getVirtualPath(path);

		File file = new File(fullPath);
		FileUtilities.checkFileExists(file);
		RandomAccessFile fis = null;

		InfoTable it = new InfoTable();
		it.getDataShape().addFieldDefinition(new FieldDefinition("count", BaseTypes.INTEGER));
		it.getDataShape().addFieldDefinition(new FieldDefinition("eof", BaseTypes.BOOLEAN));
		it.getDataShape().addFieldDefinition(new FieldDefinition("data", BaseTypes.BLOB));

		try {

			fis = new RandomAccessFile(file, "r");
			fis.seek(fileOffset);
			long remaining = Math.max(0L, file.length() - fileOffset);
			// The buffer is capped at the bytes left past the offset. For example, with a 100-byte
			// file, offset 90 and count 20, remaining is 10 and the buffer holds 10. An offset
			// past the end gives a zero-length buffer.
			byte[] bytes = new byte[(int) Math.min((long) count, remaining)];

			// A single read may return fewer bytes than requested, or -1 at end of file.
			int readBytes = fis.read(bytes, 0, bytes.length);
			// read returns -1 at end of file
			if (readBytes < 0)
				readBytes = 0;
			// Trims the returned data to the bytes actually read, so "data" and "count" always
			// agree.
			if (readBytes != count)
				bytes = Arrays.copyOf(bytes, readBytes);

			// eof is based on the requested range, not the bytes read. In the example above, 90 +
			// 20 >= 100 gives true.
			boolean eof = offset + count >= file.length();

			ValueCollection values = new ValueCollection();
			values.put("count", new IntegerPrimitive(readBytes));
			values.put("eof", new BooleanPrimitive(eof));
			values.put("data", new BlobPrimitive(bytes));
			it.addRow(values);

		} catch (Exception ex) {
			throw new Exception("Unable to Append To File [" + path + "]", ex);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return it;
	}

	/**
	 * Write byte array to a file. This method uses RandomAccessFiles for reading and writing to specific location in the file.
	 * 
	 * @param path
	 *            File path
	 * @param offset
	 *            offset position in the file to start writing.
	 * @param data
	 *            Binary data
	 * @throws Exception
	 */
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(name = "WriteToBinaryFile", description = "Write binary data to a file")
	@com.brilabex.metadata.annotations.BrilabexServiceResult(name = "result", description = "", baseType = "NOTHING")
	public synchronized void WriteToBinaryFile(
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "offset", description = "", baseType = "NUMBER") Double offset,
			@com.brilabex.metadata.annotations.BrilabexServiceParameter(name = "data", description = "", baseType = "BLOB") byte[] data)
					throws Exception {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		FileUtilities.validatePath(path);
		
		path = FileUtilities.separatorsToSystem(path);
		
		String fullPath = getVirtualPath(path);

		// The target must already exist; this service only overwrites or extends. The existence
		// check runs before the data check, so a missing file is reported even when data is null.
		FileUtilities.checkFileExists(new File(fullPath));

		if (data == null) {
			throw new InvalidRequestException("No data provided", StatusCode.STATUS_NO_CONTENT);
		}

		if (offset < 0.0) {
			throw new InvalidRequestException("Invalid offset specified", StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		long fileOffset = offset.longValue();

		RandomAccessFile fos = null;
		try {
			File file = new File(fullPath);

			// "rw" mode creates nothing here, because the file was checked to exist above, and it
			// does not truncate. Bytes outside the written range are kept.
			fos = new RandomAccessFile(file, "rw");

			// Seeking past the current end is allowed; the write then extends the file.
			fos.seek(fileOffset);

			fos.write(data);

		} catch (Exception ex) {
			throw new Exception("Unable to Write To Binary File [" + path + "]");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Append binary data to a file
	 *
	 * @param path
	 *            File path
	 * @param data
	 *            Data
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "AppendToBinaryFile", description = "Append binary data to a file")
	@BrilabexServiceResult(name = "result", description = "", baseType = "NOTHING")
	public void AppendToBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "data", description = "", baseType = "BLOB") byte[] data)
					throws Exception {
		FileUtilities.validatePath(path);
		
		path = FileUtilities.separatorsToSystem(path);
		
		String fullPath = getVirtualPath(path);
		
		FileUtilities.checkFileExists(new File(fullPath));

		if (data == null)
			throw new InvalidRequestException("No data provided", StatusCode.STATUS_NO_CONTENT);

		FileOutputStream fos = null;
		try {
			// APPEND mode keeps the existing content and writes after its end.
			fos = openFileForWrite(path, FileMode.APPEND);
			fos.write(data);
		} catch (Exception ex) {
			throw new Exception("Unable to Append To File [" + path + "]", ex);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Move a file
	 *
	 * @param sourcePath
	 *            Source path
	 * @param targetPath
	 *            Target path
	 * @param overwrite
	 *            True to overwrite existing file
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "MoveFile", description = "Move a file")
	@BrilabexServiceResult(name = "result", description = "", baseType = "NOTHING")
	public void MoveFile(
			@BrilabexServiceParameter(name = "sourcePath", description = "", baseType = "STRING") String sourcePath,
			@BrilabexServiceParameter(name = "targetPath", description = "", baseType = "STRING") String targetPath,
			@BrilabexServiceParameter(name = "overwrite", description = "", baseType = "BOOLEAN") Boolean overwrite)
					throws Exception {
		FileUtilities.validatePath(sourcePath);
		FileUtilities.validatePath(targetPath);

		sourcePath = FileUtilities.separatorsToSystem(sourcePath);
		targetPath = FileUtilities.separatorsToSystem(targetPath);
		
		File source = new File(getVirtualPath(sourcePath));
		
		File target = new File(getVirtualPath(targetPath));
		
		File parent = new File(target.getParent());
		
		// The target's parent directories are created before the move.
		parent.mkdirs(); // requires this to exist for move to work correctly.
		// A missing source is refused before an existing target is deleted.
		FileUtilities.checkFileExists(source);

		if (overwrite) {
			if (target.exists()) {
				// DeleteFile removes only regular files, so an existing directory at the target
				// makes this throw.
				DeleteFile(targetPath);
			}
		} else {
			if (target.exists()) {
				throw new Exception("Unable to overwrite file: " + target.getPath());
			}
		}
		// A failed move, also across file systems, is thrown.
		Files.move(source.toPath(), target.toPath());
	}

	/**
	 * Delete a file
	 *
	 * @param path
	 *            File path
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "DeleteFile", description = "Delete a file")
	@BrilabexServiceResult(name = "result", description = "", baseType = "NOTHING")
	public void DeleteFile(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path)
					throws Exception {
		FileUtilities.validatePath(path);
		
		path = FileUtilities.separatorsToSystem(path);
		
		String fullPath = getVirtualPath(path);
		File file = new File(fullPath);

		FileUtilities.checkFileExists(file);

		// Directories are never deleted; only regular files are removed.
		if (file.isFile()) {
			boolean deleted = file.delete();
			if (!deleted) {
				throw new Exception("Could not delete file " + path);
			}
		} else {
			throw new Exception("A valid file was not specified");
		}
	}

	/**
	 * validate the file transfer based on the validation signature
	 *
	 * @param sid
	 *            Server transfer ID
	 * @param toUri
	 *            Destination URI
	 * @param fromUri
	 *            Source URI
	 * @param md5
	 *            Validation Signature
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "ValidateFileTransfer", description = "validate the file transfer based on the validation signature")
	@BrilabexServiceResult(name = "result", description = "", baseType = "NOTHING")
	public void ValidateFileTransfer(
			@BrilabexServiceParameter(name = "sid", description = "", baseType = "STRING") String sid,
			@BrilabexServiceParameter(name = "toUri", description = "", baseType = "STRING") String toUri,
			@BrilabexServiceParameter(name = "fromUri", description = "", baseType = "STRING") String fromUri,
			@BrilabexServiceParameter(name = "md5", description = "", baseType = "STRING") String md5)
					throws Exception {
		// Always fails with not implemented, whatever the arguments.
		throw new InvalidRequestException("Deprecated", StatusCode.STATUS_NOT_IMPLEMENTED);
	}

	/**
	 * Updates the persistent settings storage with a NUMBER configuration value.
	 * @param name
	 * @param value
	 */
	private void updateIntegerConfigurationValue(String name, int value) {
		// Requires onConfigure to have stored a configuration with at least one row.
		ValueCollection row = configuration.getRow(0);
		
		try
		{
			row.setValue(name, new NumberPrimitive(value));
		}
		catch (Exception e)
		{
			LOG.warn("Failed to set NUMBER configuration setting " + name, e);
		}
		
		try
		{
			// The save still runs when setting the value failed, and save failures are only
			// logged.
			saveLocalConfiguration(configuration);
		}
		catch (ConfigurationPersistenceException e)
		{
			LOG.warn("Failed to save " + name + " configuration change", e);
		}
	}
	
	private File getVirtualDirSettingsFile() throws MalformedURLException
	{
		// One file per Thing, named after it. For example, a Thing named "Dev" uses
		// "Dev-virtualDirs.json" in the configuration location.
		return new File(getConfigurationLocation().getFile(), getName() + "-" + VIRTUAL_DIRS_CONF_FILE_SUFFIX);
	}
	
	/**
	 * Open file for write operations, truncating or appending depending on the mode.
	 * 
	 * @param path
	 *            the requested file path on filesystem
	 * @param mode
	 *            {@link FileMode} for the file handle
	 * @return {@link FileOutputStream} for writing to the file
	 * @throws Exception
	 */
	private synchronized FileOutputStream openFileForWrite(String path, FileMode mode) throws Exception {
		if (StringUtilities.isNullOrEmpty(path)) {
			throw new Exception("No path specified opening file for write");
		}
		
		// Rejects any occurrence of "..", including file names such as "a..b".
		if (path.contains("..")) {
			throw new Exception("path cannot contain relative path");
		}
		
		boolean append = mode == FileMode.APPEND;
		
		File file = new File(getVirtualPath(path));
		
		File directory = file.getParentFile();
		
		// A parent that had to be created cannot hold the file, so deletion is only attempted when
		// the parent already existed.
		if (!directory.exists()) {
			boolean created = directory.mkdirs();
			
			if (!created) {
				throw new Exception("failed to make parent directory structure [path: " + directory.getAbsolutePath() + "]");
			}
		} else if (!append && file.exists()) {
			// In WRITE mode the old file is removed first, so the new content fully replaces it.
			boolean deleted = file.delete();
			
			if (!deleted) {
				throw new Exception("failed to delete existing file before write [path: " + file.getAbsolutePath() + "]");
			}
		}
		
		// The caller owns the returned stream and must close it.
		return new FileOutputStream(file, append);
	}

	/**
	 * Generate an MD5 fingerprint of a file.
	 * 
	 * @param file
	 *            the file to fingerprint.
	 * @return MD5 fingerprint of the source file.
	 */
	private static String hexMD5(File file) throws Exception {
		InputStream fis = null;
		String result = "";
		try {
		
			fis = new FileInputStream(file);
			byte[] buffer = new byte[8096];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;

			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
		
			byte b[] = complete.digest();
		
			for (int i = 0; i < b.length; i++)
				result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
			
		} catch (Exception e) {
			// The error is logged and thrown, so no partial digest is returned as a checksum.
			LOG.error("Could not calculate MD5 for file " + file.getAbsolutePath(), e);
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}
	
	@Override
	public String toString()
	{
		ObjectToString buf = new ObjectToString(this);
		buf.append("name", getName());
		// One entry per virtual directory, keyed by its name.
		for(Map.Entry<String, File> dirEntry : getVirtualDirs().entrySet()) {
			buf.append(dirEntry.getKey(), dirEntry.getValue().getPath());
		}
		buf.append("stagingPath", getStagingPath());
		return buf.toString();
	}
}
