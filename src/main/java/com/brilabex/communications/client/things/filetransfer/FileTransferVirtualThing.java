/*
 * Exposes named directories on the local machine as remote services for browsing, listing,
 * reading, writing, appending, moving, deleting and checksumming files. The file services take a
 * virtual path whose first segment names an entry in _virtualDirs. Before resolving it, they
 * reject empty paths and any "..", and turn slashes into the host separator. getVirtualPath then
 * swaps that first segment for the entry's canonical directory. Results go back as InfoTable rows,
 * and paths written into them are turned back to forward slashes by pathStringPrimitive. The
 * virtual directory map, block size and maximum file size are instance state shared by every
 * service call.
 */
package com.brilabex.communications.client.things.filetransfer;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.metadata.FieldDefinition;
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
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferVirtualThing
extends VirtualThing
{	
	private static final Logger LOG = LoggerFactory.getLogger( FileTransferVirtualThing.class );
	/**
	 * Shared stateless filter that getDirectories passes to listFiles so only subdirectories are
	 * walked.
	 */
	private static final FileFilter DIR_FILTER = new DirectoryFilter();	

	/**
	 * Maps each virtual directory name to its real directory; getVirtualPath looks up the first
	 * segment of a service path here, so a path naming an absent key fails with "Virtual directory
	 * ... not found".
	 */
	private HashMap<String, File> _virtualDirs;
	/**
	 * Always set to the empty string by every constructor, so GetTransferInfo leaves out its
	 * stagingDir column unless this value changes.
	 */
	private String _stagingPath;

	/**
	 * Read from the client configurator at construction and reported by GetTransferInfo;
	 * setBlockSize can change it afterwards.
	 */
	private int _blockSize;
	/**
	 * Read from the client configurator at construction and reported by GetTransferInfo as a
	 * NUMBER; setMaxFileSize can change it afterwards.
	 */
	private long _maxFileSize;

	/**
	 * openFileForWrite treats every mode other than APPEND as an overwrite, so READ and WRITE
	 * behave the same there.
	 */
	public enum FileMode {READ,WRITE,APPEND} ;

	public FileTransferVirtualThing( String name,
			String description,
			ConnectedThingClient client )
					throws Exception 
	{
		super(name, description, client);
		// The map must exist before the log call below, because toString iterates it; this
		// constructor leaves it empty, so path services fail until addVirtualDirectory is called.
		_virtualDirs = new HashMap<String, File>();
		LOG.info("Creating new " + this );

		super.initializeFromAnnotations();

		// The staging path, block size and maximum file size are set only after the annotation
		// setup; block size and maximum file size come from the client's configurator.
		_stagingPath = "";
		_blockSize = client.getClientConfigurator().getBlockSize();
		_maxFileSize = client.getClientConfigurator().getMaxFileSize();
	}

	/**
	 * Builds the same state as the first constructor: an empty directory map, an empty staging
	 * path, and the configured block and file sizes.
	 */
	public FileTransferVirtualThing(String name, String description,
			String identifier, ConnectedThingClient client) throws Exception {
		super(name, description, client);
		_virtualDirs = new HashMap<String, File>();
		LOG.info("Creating new " + this );

		super.initializeFromAnnotations();

		_stagingPath = "";
		_blockSize = client.getClientConfigurator().getBlockSize();
		_maxFileSize = client.getClientConfigurator().getMaxFileSize();
	}

	public FileTransferVirtualThing( String name,
			String description,
			ConnectedThingClient client,
			Map<String, String> virtualDirectories )
					throws Exception 
	{
		super(name, description, client);

		// A null map is refused outright, while bad entries inside it are only logged and skipped
		// below.
		if (virtualDirectories == null) throw new IllegalArgumentException("virtualDirectories must be supplied");
		_virtualDirs = new HashMap<String, File>();
		for (Map.Entry<String, String> dirEntry : virtualDirectories.entrySet()) {
			try {
				// An entry whose directory does not exist throws here, so it never reaches the
				// map; the catch logs it and moves on to the next entry.
				checkFileExists(new File(dirEntry.getValue()));
				_virtualDirs.put(dirEntry.getKey(), new File(dirEntry.getValue()) );
			} 
			catch (Exception x) {
				LOG.warn("Invalid Path for virtual directory [" + dirEntry.getKey()  + "]" , x);
			}
		}
		// At least one entry must have resolved to an existing path, otherwise the thing would
		// expose nothing and construction fails.
		if (_virtualDirs.size() <= 0) throw new IllegalArgumentException("virtualDirectories contain no valid paths");
		LOG.info("Creating new " + this );

		super.initializeFromAnnotations();

		_stagingPath = "";
		_blockSize = client.getClientConfigurator().getBlockSize();
		_maxFileSize = client.getClientConfigurator().getMaxFileSize();
	}

	public int getBlockSize() {
		return (_blockSize);
	}

	public long getMaxFileSize() {
		return (_maxFileSize);
	}

	public void setBlockSize(int size) {
		_blockSize = size;
	}

	public void setMaxFileSize(long size) {
		_maxFileSize = size;
	}

	/**
	 * Refuses a directory that does not exist; an existing name is replaced, since HashMap.put
	 * overwrites the old mapping.
	 */
	private void addVirtualDirectory(String name, File virtualDir)
			throws Exception
			{
		checkFileExists(virtualDir);
		this._virtualDirs.put(name, virtualDir);
			}

	public void addVirtualDirectory(String name, String virtualDir)
			throws Exception
			{
		addVirtualDirectory(name, new File(virtualDir));
			}

	/**
	 * Construct the absolute path from a virtual path string
	 * @param path : must be a path starting with a virtual dir name
	 * @return the path with the virtual dir replaced by its actual absolute path, throws an exception if the virtual dir can't be found
	 * @throws Exception
	 */
	private String getVirtualPath(String path) throws Exception { 
		// Example on a Unix host with "docs" mapped to a directory: "/docs/a/b.txt" gives a start
		// of 1 and a next separator at 5, so virtualDir is "docs" and childPath is "/a/b.txt",
		// which is appended to the canonical path of that directory.
		String absolutePath = "";
		String childPath = "";
		String virtualDir ="";
		boolean hasLeadingSeparator = path.startsWith(File.separator);
		int vdirStartPos = 1; 
		// Without a leading separator the name starts at index 0, so "docs/a" resolves the same
		// way as "/docs/a".
		if (!hasLeadingSeparator) vdirStartPos = 0;
		int nextSeparatorPos = path.indexOf(File.separator,vdirStartPos);
		// When there is no further separator, as in "/docs", the whole remainder is the virtual
		// name and childPath stays empty, so the result is the directory itself.
		if (nextSeparatorPos > 0) {
			virtualDir = path.substring(vdirStartPos,nextSeparatorPos);
			childPath = path.substring(nextSeparatorPos);
		}
		else 
			virtualDir = path.substring(vdirStartPos);

		File virtualDirFile = this._virtualDirs.get(virtualDir);
		if (virtualDirFile == null) throw new Exception ("Virtual directory '" + virtualDir + "' not found");
		// Canonical form resolves the configured directory to an absolute path before the child
		// part is added to it.
		absolutePath = virtualDirFile.getCanonicalPath();

		return absolutePath + separatorsToSystem(childPath);	
	}

	public String getStagingPath(){
		return _stagingPath;
	}

	/**
	 * Get all the files and directories in a path
	 * @param path
	 * @return
	 * @throws Exception
	 */

	@BrilabexServiceDefinition(
			name="BrowseDirectory",
			description="Get a list of files and/or directories on the Edge Thing" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="INFOTABLE" 
			)
	public InfoTable BrowseDirectory( @BrilabexServiceParameter(name="path", description="", baseType="STRING") String path ) throws Exception {
		// Backslash and slash paths are both accepted; this converts them to the host form before
		// browse tests for the root.
		path = separatorsToSystem(path);
		return browse(path, null, false);
	}

	@BrilabexServiceDefinition(
			name="ListFiles",
			description="List files in a directory" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="INFOTABLE" 
			)
	public InfoTable ListFiles(@BrilabexServiceParameter(name="path", description="", baseType="STRING") String path,
			@BrilabexServiceParameter(name="nameMask", description="", baseType="STRING") String nameMask ) throws Exception {
		path = separatorsToSystem(path);
		// Passing filesOnly true drops directories from the listing; nameMask, if given, is
		// matched as a Java regular expression against each whole child name.
		return browse(path, nameMask, true);
	}

	@BrilabexServiceDefinition(
			name="ListDirectories",
			description="List directories in a directory" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="INFOTABLE" 
			)
	public InfoTable ListDirectories(@BrilabexServiceParameter(name="path", description="", baseType="STRING") String path ) throws Exception{
		InfoTable result = new InfoTable();

		result.addField(new FieldDefinition("name", BaseTypes.STRING));
		result.addField(new FieldDefinition("path", BaseTypes.STRING));
		result.addField(new FieldDefinition("parentPath", BaseTypes.STRING));

		path = separatorsToSystem(path);
		// Depth 1 lists only the immediate subdirectories of path, because getDirectories recurses
		// only when depth is negative or above 1.
		getDirectories(result, path, 1);

		return (result);
	}

	@BrilabexServiceDefinition(
			name="GetDirectoryStructure",
			description="Get directory structure" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="INFOTABLE" 
			)
	public InfoTable GetDirectoryStructure( ) throws Exception {
		InfoTable result = new InfoTable();

		result.addField(new FieldDefinition("name", BaseTypes.STRING));
		result.addField(new FieldDefinition("path", BaseTypes.STRING));
		result.addField(new FieldDefinition("parentPath", BaseTypes.STRING));

		// fake the root directory
		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive("/"));
		values.put("path", new StringPrimitive("/"));
		values.put("parentPath", new StringPrimitive(""));
		result.addRow(values);

		// Depth -1 never reaches 1 when decremented, so the walk descends through every
		// subdirectory of every virtual directory.
		getDirectories(result, SYSTEM_SEPARATOR_STRING, -1);

		return (result);
	}
	
	@BrilabexServiceDefinition(
	        name = "StartFileTransfer",
	        description = "Start a file transfer")
	@BrilabexServiceResult(
	        name = "result", 
	        description = "", 
	        baseType = "NOTHING")
	public void StartFileTransfer(@BrilabexServiceParameter(
	                name = "tid", 
	                description = "", 
	                baseType = "STRING") String tid,
	        @BrilabexServiceParameter(
	                name = "path", 
	                description = "", 
	                baseType = "STRING") String path,
	        @BrilabexServiceParameter(
	                name = "mode", 
	                description = "", 
	                baseType = "STRING") String mode) {
		// Only logs the request; no file is opened and no transfer state is kept here.
		LOG.info("Starting file transfer." +
	                " tid: {}," +
	                " path: {}," +
	                " mode: {}", 
	                tid, path, mode);
	}

	@BrilabexServiceDefinition(
	        name = "CompleteFileTransfer",
	        description = "Complete a file transfer")
	@BrilabexServiceResult(
	        name = "result", 
	        description = "", 
	        baseType = "NOTHING")
	public void CompleteFileTransfer(@BrilabexServiceParameter(
	                name = "job", 
	                description = "", 
	                baseType = "INFOTABLE") com.brilabex.types.InfoTable job) {
		// Only the first row of the job table is read; a missing transferId or message falls back
		// to the empty string.
		ValueCollection row = job.getFirstRow();
		String tid = getStringParam(row, "transferId", "");
		String msg = getStringParam(row, "message", "");
		LOG.info("Completed file transfer." +
	                " tid: {}," +
	                " message: {}", 
	                tid, msg);
	}

	@BrilabexServiceDefinition(
	        name = "CancelFileTransfer",
	        description = "Cancel a file transfer")
	@BrilabexServiceResult(
	        name = "result", 
	        description = "", 
	        baseType = "NOTHING")
	public void CancelFileTransfer(@BrilabexServiceParameter(
	                name = "job", 
	                description = "", 
	                baseType = "INFOTABLE") com.brilabex.types.InfoTable job) {
		// Like CompleteFileTransfer, this only logs; the message field is logged as the
		// cancellation reason.
		ValueCollection row = job.getFirstRow();
		String tid = getStringParam(row, "transferId", "");
		String msg = getStringParam(row, "message", "");
		LOG.warn("File transfer has been canceled." +
	                " tid: {}," +
	                " reason: {}", 
	                tid, msg);
	}

	@BrilabexServiceDefinition(
			name="GetTransferInfo",
			description="Get general transfer info" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="INFOTABLE" 
			)
	public InfoTable GetTransferInfo( ) {
		ValueCollection result = new ValueCollection();
		// The maximum file size is a long, so it is sent as a NUMBER, while the block size fits an
		// INTEGER.
		result.put("blockSize", new IntegerPrimitive(getBlockSize()));
		result.put("maxFileSize", new NumberPrimitive(getMaxFileSize()));

		if (StringUtilities.isNonEmpty(getStagingPath())) {
			result.put("stagingDir", new StringPrimitive(getStagingPath()));
		}

		return (result.toInfoTable());
	}

	/**
	 * Get details on the file specified
	 * @param path
	 * @return
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
			name="GetFileInfo",
			description="Get info on a file" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="INFOTABLE" 
			)
	public InfoTable GetFileInfo(  @BrilabexServiceParameter(
			name="path", 
			description="", 
			baseType="STRING") String path )
					throws Exception
					{
		// The path is validated before separators are converted, so ".." is refused in either
		// separator style.
		validatePath(path);
		path = separatorsToSystem(path);
		String fullPath = getVirtualPath(path);

		File file = new File(fullPath);

		checkFileExists(file);

		ValueCollection result = new ValueCollection();

		result.put("name", new StringPrimitive(file.getName()));
		result.put("size", new NumberPrimitive(file.length()));
		result.put("lastModifiedDate", new DatetimePrimitive(file.lastModified()));
		// The path column echoes the requested virtual path in forward slash form, not the
		// resolved local path.
		result.put("path", pathStringPrimitive(path));

		return result.toInfoTable();
					}

	/**
	 * Get the hex md5 checksum for a file
	 * @param path
	 * @return
	 */
	@BrilabexServiceDefinition(
			name="GetFileChecksum",
			description="Get a file checksum" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="INFOTABLE" 
			)
	public InfoTable GetFileChecksum(  @BrilabexServiceParameter(
			name="path", 
			description="", 
			baseType="STRING") String path )
					throws Exception
					{
		validatePath(path);
		path = separatorsToSystem(path);
		String fullPath = getVirtualPath(path);

		File file = new File(fullPath);
		checkFileExists(file);

		// The checksum is the 32-character lowercase hex MD5 of the whole file, read from disk on
		// each call.
		String checksum = hexMD5(file);

		ValueCollection result = new ValueCollection();
		result.put("result", new StringPrimitive(checksum));

		return result.toInfoTable();
					}

	/**
	 * Create a binary file from binary data
	 * @param path
	 * @param data
	 * @param overwrite
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
			name="CreateBinaryFile",
			description="Create a file from binary data" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="NOTHING" 
			)
	public void CreateBinaryFile(  @BrilabexServiceParameter(
			name="path", 
			description="", 
			baseType="STRING") String path,
			@BrilabexServiceParameter(
			name="data", 
			description="", 
			baseType="BLOB") byte[] data,
			@BrilabexServiceParameter(
			name="overwrite", 
			description="", 
			baseType="BOOLEAN") Boolean overwrite
			)
					throws Exception
					{
		validatePath(path);
		path = separatorsToSystem(path);
		// When overwrite is false, an existing target is refused and nothing is written.
		File target = new File(getVirtualPath(path));
		// Unboxing overwrite means the flag must be supplied; an empty or missing data blob is
		// checked only after this test.
		if (!overwrite && target.exists()) throw new Exception("Unable to overwrite file: " + target.getPath());

		if (data == null) throw new InvalidRequestException("No data provided", RESTAPIConstants.StatusCode.STATUS_NO_CONTENT);

		FileOutputStream fos = null;

		//write data out
		try {
			// openFileForWrite resolves the virtual path again, creates missing parent directories
			// and deletes an existing file, so the write always starts from an empty file.
			fos = openFileForWrite(path, FileMode.WRITE);
			fos.write(data);
		}
		catch (Exception ex) {
			// The exception thrown here carries only the path, so the underlying cause is not
			// attached.
			throw new Exception("Unable to Create File [" +  path + "]");	
		}
		finally {
			if (fos != null) {try {fos.close();} catch (Exception ex) {}}
		}				
					}

	/**
	 * Read the data from a binary file
	 * @param path
	 * @param offset
	 * @param count
	 * @return
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
			name="ReadFromBinaryFile",
			description="Read binary data from a file" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="INFOTABLE" 
			)
	public InfoTable ReadFromBinaryFile(  @BrilabexServiceParameter(
			name="path", 
			description="", 
			baseType="STRING") String path,
			@BrilabexServiceParameter(
			name="offset", 
			description="", 
			baseType="NUMBER") Double offset,
			@BrilabexServiceParameter(
			name="count", 
			description="", 
			baseType="INTEGER") Integer count 
			)
					throws Exception
					{
		// Both bounds are checked before the path, so a negative count or offset is refused even
		// for a missing file.
		if (count < 0) throw new InvalidRequestException("Invalid count specified",	RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		if (offset < 0) throw new InvalidRequestException("Invalid offset specified",	RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		// Any fraction in the offset is dropped here, so 10.9 seeks to byte 10.
		long fileOffset = offset.longValue();

		validatePath(path);
		path = separatorsToSystem(path);
		String fullPath = getVirtualPath(path);

		File file = new File(fullPath);
		checkFileExists(file);

		RandomAccessFile fis = null;
		byte[] bytes;
		InfoTable it = new InfoTable();
		it.getDataShape().addFieldDefinition(new FieldDefinition("count",BaseTypes.INTEGER));
		it.getDataShape().addFieldDefinition(new FieldDefinition("eof",BaseTypes.BOOLEAN));
		it.getDataShape().addFieldDefinition(new FieldDefinition("data",BaseTypes.BLOB));

		try {
			// load file
			fis = new RandomAccessFile(file,"r");
			fis.seek(fileOffset);
			// Clamped at zero so an offset past the end gives an empty array instead of a negative
			// size.
			long remaining = Math.max(fis.length() - fileOffset, 0L);
			// Example: a 100-byte file with offset 90 and count 20 leaves 10 remaining, so a
			// 10-byte buffer is read and eof is true.
			bytes = new byte[(int) Math.min((long) count, remaining)];
			int readBytes =fis.read(bytes, 0, bytes.length); 
			if (readBytes < 0) readBytes = 0;
			// A short read trims the array so the blob length always matches the reported count.
			if (readBytes != bytes.length) bytes = Arrays.copyOf(bytes, readBytes);
			// eof uses the requested count, not the bytes read, so any request whose range reaches
			// the file length reports true; offset 0 and count 100 on a 100-byte file gives true.
			boolean eof = (offset + count >= file.length());
			ValueCollection values = new ValueCollection();
			values.put("count", new IntegerPrimitive(readBytes));
			values.put("eof", new BooleanPrimitive(eof));
			values.put("data", new BlobPrimitive(bytes));
			it.addRow(values);			
		}
		catch (Exception ex) {
			throw new Exception("Unable to Append To File [" +  path + "]", ex);	
		}
		finally {
			if (fis != null) {try {fis.close();} catch (Exception ex) {}}
		}
		return (it);				
					}

	/**
	 * Write the data to a specified offset of a file, so it can be written out of order
	 * @param path
	 * @param offset
	 * @param data
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
			name="WriteToBinaryFile",
			description="Write binary data to a file" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="NOTHING" 
			)
	public synchronized void WriteToBinaryFile(  @BrilabexServiceParameter(
			name="path", 
			description="", 
			baseType="STRING") String path,
			@BrilabexServiceParameter(
			name="offset", 
			description="", 
			baseType="NUMBER") Double offset,
			@BrilabexServiceParameter(
			name="data", 
			description="", 
			baseType="BLOB") byte[] data
			)
					throws Exception
					{
		// Synchronized on the instance so concurrent chunk writes to the same thing do not
		// interleave their seek and write steps.
		validatePath(path);
		path = separatorsToSystem(path);
		String fullPath = getVirtualPath(path);
		// The file must already exist; chunks placed at arbitrary offsets cannot create it.
		checkFileExists(new File(fullPath));

		if (data == null) throw new InvalidRequestException("No data provided", RESTAPIConstants.StatusCode.STATUS_NO_CONTENT);
		if (offset < 0) throw new InvalidRequestException("Invalid offset specified",	RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		long fileOffset = offset.longValue();
		RandomAccessFile fos = null;

		//write data out
		try {
			File deviceFile = new File(fullPath);
			fos = new RandomAccessFile(deviceFile, "rw");
			// Opening in "rw" mode does not truncate, so bytes outside the written range stay;
			// seeking past the end and writing lengthens the file.
			fos.seek(fileOffset);
			fos.write(data);
		}
		catch (Exception ex) {
			throw new Exception("Unable to Write To Binary File [" +  path + "]");	
		}
		finally {
			if (fos != null) {try {fos.close();} catch (Exception ex) {}}
		}				
					}

	/**
	 * Append data to the end of a file
	 * @param path
	 * @param data
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
			name="AppendToBinaryFile",
			description="Append binary data to a file" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="NOTHING" 
			)
	public void AppendToBinaryFile(  @BrilabexServiceParameter(
			name="path", 
			description="", 
			baseType="STRING") String path,
			@BrilabexServiceParameter(
			name="data", 
			description="", 
			baseType="BLOB") byte[] data
			)
					throws Exception
					{
		validatePath(path);
		path = separatorsToSystem(path);
		String fullPath = getVirtualPath(path);
		// Appending also needs an existing file, so a transfer normally creates it first with
		// CreateBinaryFile.
		checkFileExists(new File(fullPath));

		if (data == null) throw new InvalidRequestException("No data provided", RESTAPIConstants.StatusCode.STATUS_NO_CONTENT);

		FileOutputStream fos = null;

		//write data out
		try {
			// APPEND mode makes openFileForWrite keep the current contents and open the stream at
			// the end of the file.
			fos = openFileForWrite(path, FileMode.APPEND);
			fos.write(data);
		}
		catch (Exception ex) {
			throw new Exception("Unable to Append To File [" +  path + "]", ex);	
		}
		finally {
			if (fos != null) {try {fos.close();} catch (Exception ex) {}}
		}				
					}

	/**
	 * Move the file to a different location
	 * @param sourcePath
	 * @param targetPath
	 * @param overwrite
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
			name="MoveFile",
			description="Move a file" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="NOTHING" 
			)
	public void MoveFile(  @BrilabexServiceParameter(
			name="sourcePath", 
			description="", 
			baseType="STRING") String sourcePath,
			@BrilabexServiceParameter(
			name="targetPath", 
			description="", 
			baseType="STRING") String targetPath,
			@BrilabexServiceParameter(
			name="overwrite", 
			description="", 
			baseType="BOOLEAN") Boolean overwrite
			)
					throws Exception
					{
		validatePath(sourcePath);
		validatePath(targetPath);

		sourcePath = separatorsToSystem(sourcePath);
		targetPath = separatorsToSystem(targetPath);

		File source =new File (getVirtualPath(sourcePath));
		File target =new File (getVirtualPath(targetPath));
		// The target's parent directories are created even when the move is later refused.
		File parent = new File (target.getParent());

		//make sure path exists
		parent.mkdirs();
		// A missing source is refused before an existing target is deleted.
		checkFileExists(source);

		//delete target file if overwrite is set
		if (overwrite) {
			if (target.exists()) {
				// Deleting goes back through DeleteFile, so an existing directory at the target is
				// refused rather than removed.
				DeleteFile(targetPath);
			}
		}
		else {
			if (target.exists()) throw new Exception("Unable to overwrite file: " + target.getPath());
		}

		//rename; a failed move, also across file systems, is thrown
		Files.move(source.toPath(), target.toPath());
					}

	/**
	 * Delete the file
	 * @param path
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
			name="DeleteFile",
			description="Delete a file" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="NOTHING" 
			)
	public void DeleteFile(  @BrilabexServiceParameter(
			name="path", 
			description="", 
			baseType="STRING") String path
			)
					throws Exception
					{
		validatePath(path);
		path = separatorsToSystem(path);

		String fullPath = getVirtualPath(path);	
		File file = new File(fullPath);
		checkFileExists(file);
		// Only regular files are deleted; a directory, even an empty one, is refused with an
		// exception.
		if (file.isFile()) {	
			boolean deleted = file.delete();
			if (!deleted) throw new Exception("Could not delete file " + path);
		}
		else {
			throw new Exception("A valid file was not specified");
		}
					}

	@BrilabexServiceDefinition(
			name="ValidateFileTransfer",
			description="validate the file transfer based on the validation signature" )
	@BrilabexServiceResult(
			name="result", 
			description="", 
			baseType="NOTHING" 
			)
	public void ValidateFileTransfer(  @BrilabexServiceParameter(
			name="sid", 
			description="", 
			baseType="STRING") String sid,
			@BrilabexServiceParameter(
			name="toUri", 
			description="", 
			baseType="STRING") String toUri,
			@BrilabexServiceParameter(
			name="fromUri", 
			description="", 
			baseType="STRING") String fromUri,
			@BrilabexServiceParameter(
			name="md5", 
			description="", 
			baseType="STRING") String md5
			)
					throws Exception
					{
		// Every call fails with a not-implemented status whatever the arguments.
		throw new InvalidRequestException("Deprecated", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}

	/**
	 * A value stored under the name that is not a String makes the cast throw ClassCastException.
	 */
	public String getStringParam(ValueCollection params, String name, String defaultValue) {
		String result = defaultValue;
		if (params.containsKey(name)) {
			result = (String)params.getValue(name);
		}
		return result;
	}

	protected int getIntegerParam(ValueCollection params, String name, int defaultValue) {
		int result = defaultValue; 
		if (params.containsKey(name)) {
			Object o = params.getValue(name);
			// Unlike the other getters, a value of the wrong type is ignored and the default
			// returned; a Double such as 3.7 is truncated to 3.
			if (o instanceof Number) {
				result =   ((Number)o).intValue();
			}
		}
		return result;
	}

	protected double getDoubleParam(ValueCollection params, String name, double defaultValue) {
		double result = defaultValue; 
		if (params.containsKey(name)) {
			// Needs a stored Double; another numeric type under this name makes the cast throw.
			result = (Double)params.getValue(name);
		}
		return result;
	}

	protected byte[] getBlobParam(ValueCollection params, String name, byte[] defaultValue) {
		byte[] result = defaultValue; 
		if (params.containsKey(name)) {
			result = (byte[])params.getValue(name);
		}
		return result;
	}

	protected boolean getBooleanParam(ValueCollection params, String name, boolean defaultValue) {
		boolean result = defaultValue; 
		if (params.containsKey(name)) {
			result = (Boolean)params.getValue(name);
		}
		return result;
	}

	protected InfoTable getInfoTableParam(ValueCollection params, String name, InfoTable defaultValue) {
		InfoTable result = defaultValue; 
		if (params.containsKey(name)) {
			result = (InfoTable)params.getValue(name);
		}
		return result;
	}

	protected void validatePath(String path) throws InvalidRequestException {
		if (StringUtilities.isNullOrEmpty(path)) throw new InvalidRequestException("No Path Was Specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		// Any ".." substring is refused, including file names such as "a..b", not only
		// parent-directory steps.
		if (path.indexOf("..") >= 0) throw new InvalidRequestException("No Relative Paths Are permitted", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	}

	@Deprecated	
	protected void validateDirectory(File 	dir) throws FileNotFoundException  {
		if (dir == null) {
			throw new IllegalArgumentException("Directory should not be null.");
		}
		if (!dir.exists()) {
			throw new FileNotFoundException("Directory does not exist: "
					+ dir);
		}
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("Is not a directory: " + dir);
		}
		if (!dir.canRead()) {
			throw new IllegalArgumentException("Directory cannot be read: "
					+ dir);
		}
	}

	protected File checkFileExists(File 	file) throws Exception 
	{
		// Existence is the only test here; directories pass as well as files.
		if (!file.exists()) {
			throw new InvalidRequestException("File Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND	);
		}
		return file;
	}

	private synchronized FileOutputStream openFileForWrite(String path, FileMode mode) throws Exception
	{
		if(StringUtilities.isNullOrEmpty(path)) {
			throw new Exception("No path specified opening file for write");
		}

		// Repeats the ".." check because this method can be reached with paths that bypassed
		// validatePath.
		if (path.indexOf("..") >= 0) {
			throw new Exception("path cannot contain relative path");
		}

		boolean append = mode==FileMode.APPEND;

		File file = new File(getVirtualPath(path));
		File directory = file.getParentFile();
		// Missing parents are created; when the parent already exists and the mode is not APPEND,
		// an existing file is deleted so the new stream starts empty.
		if(!directory.exists()){
			boolean created = directory.mkdirs();

			if(!created) {
				throw new Exception("failed to make parent directory structure " +
						"[path: " + directory.getAbsolutePath() +"]"  );
			}
		}
		else if(!append && file.exists()){
			boolean deleted = file.delete();
			if(!deleted) {
				throw new Exception("failed to delete existing file before write " +
						"[path: " + file.getAbsolutePath() +"]"  );
			}
		}

		// With append false, FileOutputStream would also create or truncate the file; the delete
		// above makes a failure to remove it an explicit error.
		return new FileOutputStream(file,append);
	}

	@Deprecated
	private String hexMD5(File file) throws Exception {
		InputStream fis = null;
		String result = "";
		try {
			fis = new FileInputStream(file);
			byte[] buffer = new byte[8096];
			MessageDigest complete;
			complete = MessageDigest.getInstance("MD5");

			int numRead;
			// read returns -1 only at end of stream, so a zero-length read just loops again.
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			byte[] b = complete.digest();

			for (int i=0; i < b.length; i++) {
				// Adding 0x100 forces three hex digits and dropping the first keeps two: byte 0x0a
				// becomes "10a", then "0a", so every byte contributes exactly two characters.
				result +=  Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
			}

		} catch (Exception e) {
			LOG.error("Could not calculate MD5 for file " + file.getAbsolutePath(), e);
			throw e;
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (Exception ex) {

				}
			}
		}
		return result;
	}

	private InfoTable browse(String path, String nameMask, boolean filesOnly) throws Exception
	{
		File file;
		File[] children;
		ValueCollection row;
		InfoTable result = new InfoTable();

		result.addField(new FieldDefinition("fileType", BaseTypes.STRING));
		result.addField(new FieldDefinition("lastModifiedDate", BaseTypes.DATETIME));
		result.addField(new FieldDefinition("name", BaseTypes.STRING));
		result.addField(new FieldDefinition("path", BaseTypes.STRING));
		result.addField(new FieldDefinition("size", BaseTypes.NUMBER));

		// if browsing the absolute root, list all the virtual directories
		if (path.length() < 1 || (path.length()==1 && path.startsWith(SYSTEM_SEPARATOR_STRING) ) ){
			// Root entries are directories, so a files-only listing of the root returns an empty
			// table with its columns defined.
			if (!filesOnly) {
				for (Map.Entry<String, File> virDirEntry : _virtualDirs.entrySet()) {
					row = new ValueCollection();
					File virFile = virDirEntry.getValue();
					row.put("fileType", new StringPrimitive("D"));
					row.put("lastModifiedDate", new DatetimePrimitive(virFile.lastModified()));
					row.put("name", new StringPrimitive(virDirEntry.getKey()));
					// Root entries always use a forward slash path built from the virtual name,
					// whatever the host separator.
					row.put("path", new StringPrimitive("/"+virDirEntry.getKey()));
					row.put("size", new NumberPrimitive(Integer.valueOf(0)));
					result.addRow(row);
				}
			}
		}
		else {
			validatePath(path);
			// Resolution happens only after validation, so a relative step never reaches
			// getVirtualPath from here.
			String fullPath = getVirtualPath(path);

			file = new File(fullPath);

			checkFileExists(file);

			children = file.listFiles();
			// listFiles returns null when the path is not a directory or cannot be read, in which
			// case the table stays empty.
			if (children != null) {
				for (File childFile : file.listFiles()) {

					// matches needs the whole name to fit the pattern, so a mask of ".*\.txt"
					// selects text files while "txt" selects only a file named exactly "txt".
					if (StringUtilities.isNullOrEmpty(nameMask) || childFile.getName().matches(nameMask)) {
						row = new ValueCollection();
						boolean isDir = childFile.isDirectory();
						if (!filesOnly || (filesOnly && !isDir) ) {
							String fileType = "F";
							if (childFile.isDirectory()) fileType = "D";

							row.put("fileType", new StringPrimitive(fileType));
							row.put("lastModifiedDate", new DatetimePrimitive(childFile.lastModified()));
							row.put("name", new StringPrimitive(childFile.getName()));
							// Each row's path holds the directory that was browsed, not the
							// child's own path; the child is identified by the name column.
							row.put("path", pathStringPrimitive(path));
							row.put("size", new NumberPrimitive(childFile.length()));

							result.addRow(row);
						}
					}
				}
			}
		}

		return result;
	}

	private void getDirectories(InfoTable it, String path, int depth)
			throws Exception
			{
		File relFileObj;

		validatePath(path);

		relFileObj = new File(path);

		// get root level directories
		if ( relFileObj.getPath().equals(File.separator) ) {
			for (Map.Entry<String, File> dirEntry : _virtualDirs.entrySet()) {
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(dirEntry.getKey()));
				values.put("path", pathStringPrimitive("/"+dirEntry.getKey()));
				values.put("parentPath", pathStringPrimitive("/"));
				it.addRow(values);

				// Joins the separator and the virtual name directly, so "/" and "docs" give
				// "/docs", which getVirtualPath later resolves.
				String dirPath = relFileObj.getPath() + dirEntry.getKey();
				// Depth counts remaining levels: 2 becomes 1 for the child call, which then stops;
				// negative values keep falling and never stop; restoring it keeps the same depth
				// for the next sibling.
				if (depth < 0 || depth > 1) {
					depth--;
					getDirectories(it, dirPath, depth);
					depth++;
				}
			}
		}
		else {
			// Below the root the relative path is resolved to a real directory whose
			// subdirectories are listed.
			String absPath = getVirtualPath(path);

			File root = new File(absPath);

			File[] dirs = root.listFiles(DIR_FILTER);
			if (dirs != null) {
				for (File dir : dirs) {
					// Child paths are built on the virtual path, not the real one, so "/docs" and
					// "sub" give "/docs/sub" for the row and for the next recursive call.
					String dirPath = new File(relFileObj, dir.getName()).getPath();

					ValueCollection values = new ValueCollection();
					values.put("name", new StringPrimitive(dir.getName()));
					values.put("path", pathStringPrimitive(dirPath));
					values.put("parentPath", pathStringPrimitive(relFileObj.getPath()));
					it.addRow(values);

					if (depth < 0 || depth > 1) {
						depth--;
						getDirectories(it, dirPath, depth);
						depth++;
					}
				}
			}
		}
			}

	@Deprecated
	private String pathString(String path) {
		// Converts to forward slashes so reported paths look the same on every host; an empty
		// result becomes "/".
		String filePath = separatorsToUnix(path);
		if (filePath.length() < 1) filePath = "/";
		return filePath;
	}

	private StringPrimitive pathStringPrimitive(String path) {
		return new StringPrimitive(pathString(path));
	}

	@Override
	public String toString() {
		// Lists the thing's name, each virtual directory name with its configured path, and the
		// staging path.
		ObjectToString buf = new ObjectToString(this);
		buf.append("name", this.getName());
		for (Map.Entry<String, File> dirEntry : _virtualDirs.entrySet()) {
			buf.append(dirEntry.getKey(),dirEntry.getValue().getPath());
		}
		buf.append("stagingPath", getStagingPath());
		return buf.toString();

	}

	/**
	 * Accepts only directories, so getDirectories never adds rows for plain files.
	 */
	private static class DirectoryFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	}

	// -----------------------------------------------------------------
	// Separator utility methods
	// -----------------------------------------------------------------

	/**
	 * The Unix separator character.
	 */
	private static final char UNIX_SEPARATOR = '/';

	/**
	 * The Windows separator character.
	 */
	private static final char WINDOWS_SEPARATOR = '\\';

	/**
	 * The system separator character.
	 */
	private static final char SYSTEM_SEPARATOR = File.separatorChar;

	/**
	 * The system separator character as a string.
	 */
	private static final String SYSTEM_SEPARATOR_STRING = String.valueOf(File.separatorChar);

	/**
	 * True when the host separator is a backslash, which picks the conversion direction in
	 * separatorsToSystem.
	 */
	static boolean isSystemWindows() {
		return SYSTEM_SEPARATOR == WINDOWS_SEPARATOR;
	}


	/**
	 * Converts all separators to the Unix separator of forward slash.
	 * 
	 * @param path
	 *            the path to be changed, null ignored
	 * @return the updated path
	 */
	public static String separatorsToUnix(String path) {
		// Returns the same string when there is nothing to convert; a null path also passes
		// through unchanged.
		if (path == null || path.indexOf(WINDOWS_SEPARATOR) == -1) {
			return path;
		}
		return path.replace(WINDOWS_SEPARATOR, UNIX_SEPARATOR);
	}

	/**
	 * Converts all separators to the Windows separator of backslash.
	 * 
	 * @param path
	 *            the path to be changed, null ignored
	 * @return the updated path
	 */
	public static String separatorsToWindows(String path) {
		// Mirror of separatorsToUnix: returns path untouched when it has no forward slash,
		// otherwise swaps every one for a backslash.
		if (path == null || path.indexOf(UNIX_SEPARATOR) == -1) {
			return path;
		}
		return path.replace(UNIX_SEPARATOR, WINDOWS_SEPARATOR);
	}

	/**
	 * Converts all separators to the system separator.
	 * 
	 * @param path
	 *            the path to be changed, null ignored
	 * @return the updated path
	 */
	public static String separatorsToSystem(String path) {
		if (path == null)
			return null;
		// On Unix hosts backslashes become slashes, so "docs\a" becomes "docs/a"; on Windows
		// slashes become backslashes.
		if (isSystemWindows()) {
			return separatorsToWindows(path);
		} else {
			return separatorsToUnix(path);
		}
	}

}
