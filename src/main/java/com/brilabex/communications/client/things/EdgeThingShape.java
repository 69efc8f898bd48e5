package com.brilabex.communications.client.things;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.communications.client.things.exceptions.ConfigurationPersistenceException;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.InfoTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A part of an {@link EdgeThingTemplate} that brings its own services, data shapes and
 * configuration. The template creates it through the constructor
 * (EdgeThingTemplate, String identifier, boolean usesNamespace), runs its services and passes the
 * template's lifecycle and client events on to the on* methods.
 */
public abstract class EdgeThingShape {

	private final EdgeThingTemplate _thingInstance;
	private final String _identifier;
	private final boolean _usesNamespace;

	/**
	 * @param thingInstance the template that holds the shape.
	 * @param identifier the name of the shape instance in the template.
	 * @param usesNamespace whether the shape's services, properties and data shapes carry the
	 *        identifier as a prefix.
	 */
	public EdgeThingShape(EdgeThingTemplate thingInstance, String identifier, boolean usesNamespace) {
		_thingInstance = thingInstance;
		_identifier = identifier;
		_usesNamespace = usesNamespace;
	}

	public EdgeThingTemplate getThingInstance() {
		return _thingInstance;
	}

	/**
	 * The name of the thing that holds the shape.
	 */
	public String getName() {
		// This is the thing's name, not the shape identifier. The identifier is what tells the
		// shapes of one thing apart in file names.
		return _thingInstance.getName();
	}

	public void onSynchronizeState() {
	}

	public void onAfterBinding() {
	}

	public void onAfterUnbinding() {
	}

	public void onAfterEnable() {
	}

	public void onAfterDisable() {
	}

	public void onProcessScanRequest() throws Exception {
	}

	public void onEndpointConnected() {
	}

	public void onEndpointDisconnected() {
	}

	public void onClientStarted() {
	}

	public void onClientShutdown() {
	}

	/**
	 * The configuration the shape starts with when none is saved locally; an empty table here.
	 */
	public InfoTable initialConfiguration() {
		return new InfoTable();
	}

	/**
	 * Receives the saved or the initial configuration when the shape is added to its template.
	 */
	public void onConfigure(InfoTable configuration) {
	}

	/**
	 * The configuration saved by {@link #saveLocalConfiguration(InfoTable)}.
	 *
	 * @throws ConfigurationPersistenceException if none is saved or it cannot be read.
	 */
	public InfoTable loadLocalConfiguration() throws ConfigurationPersistenceException, MalformedURLException {
		File file = getLocalConfigurationFile();
		if (!file.exists()) {
			// The cause is null because nothing failed; the file is simply absent.
			throw new ConfigurationPersistenceException("No local configuration at " + file.getPath(), null);
		}
		return loadLocalConfigurationFile(file);
	}

	/**
	 * Saves the configuration to the file &lt;configuration location&gt;/&lt;thing name&gt;-&lt;identifier&gt;.json,
	 * creating the directory if needed.
	 */
	public void saveLocalConfiguration(InfoTable configuration) throws ConfigurationPersistenceException {
		try {
			File file = getLocalConfigurationFile();
			// If the directory cannot be made, the open below throws and the error is wrapped.
			file.getParentFile().mkdirs();
			try (OutputStream stream = new FileOutputStream(file)) {
				saveLocalConfigurationFile(configuration, stream);
			}
		}
		catch (ConfigurationPersistenceException e) {
			// Rethrown unchanged so that a write error is not wrapped twice.
			throw e;
		}
		catch (Exception e) {
			throw new ConfigurationPersistenceException("Failed to save the configuration of " + _identifier, e);
		}
	}

	/**
	 * Reads a table from a JSON file that {@link #saveLocalConfigurationFile(InfoTable, OutputStream)} wrote.
	 */
	public InfoTable loadLocalConfigurationFile(File file) throws ConfigurationPersistenceException {
		// Any failure, bad JSON included, becomes ConfigurationPersistenceException with the cause
		// kept.
		try (InputStream stream = new FileInputStream(file)) {
			return InfoTable.fromJSON(JSONUtilities.readJSON(stream));
		}
		catch (Exception e) {
			throw new ConfigurationPersistenceException("Failed to read the configuration file " + file.getPath(), e);
		}
	}

	/**
	 * Writes the table as JSON to the stream, which stays open.
	 */
	public void saveLocalConfigurationFile(InfoTable configuration, OutputStream stream) throws ConfigurationPersistenceException {
		try {
			// The caller owns the stream and closes it; saveLocalConfiguration does so with
			// try-with-resources.
			stream.write(JSONUtilities.writeInfoTableToString(configuration).getBytes(StandardCharsets.UTF_8));
			stream.flush();
		}
		catch (Exception e) {
			throw new ConfigurationPersistenceException("Failed to write the configuration of " + _identifier, e);
		}
	}

	/**
	 * The directory of the local configuration: the system property
	 * {@link EdgeThingTemplate#COM_BRILABEX_EDGE_THINGSHAPES_CONFIG_LOCATION}, or
	 * {@link EdgeThingTemplate#DEFAULT_CONFIG_LOCATION}. Its getFile() is the plain path.
	 */
	public URL getConfigurationLocation() throws MalformedURLException {
		String location = System.getProperty(EdgeThingTemplate.COM_BRILABEX_EDGE_THINGSHAPES_CONFIG_LOCATION, EdgeThingTemplate.DEFAULT_CONFIG_LOCATION);
		// A relative location resolves against the working directory. The empty host keeps
		// getFile() equal to the plain absolute path.
		return new URL("file", "", new File(location).getAbsolutePath());
	}

	/**
	 * The data shape of the template by its name, or by its name with this shape's namespace.
	 */
	public DataShapeDefinition getDataShapeDefinition(String name) {
		DataShapeDefinition dataShape = _thingInstance.getThingShape().getDataShapeDefinitions().get(name);
		// The plain name is tried first, so a data shape of that exact name wins over the
		// namespaced one.
		if (dataShape == null && _usesNamespace) {
			dataShape = _thingInstance.getThingShape().getDataShapeDefinitions().get(_identifier + EdgeThingTemplate.NAMESPACE_DELIMITER + name);
		}
		return dataShape;
	}

	private File getLocalConfigurationFile() throws MalformedURLException {
		// Thing "Pump1" with identifier "valve" gives Pump1-valve.json in the configuration
		// directory.
		return new File(getConfigurationLocation().getFile(), getName() + "-" + _identifier + ".json");
	}
}
