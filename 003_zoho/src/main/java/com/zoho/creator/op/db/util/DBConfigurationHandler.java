/*
 * Rewrites a product's database settings for one database variant. Subclasses implement configure,
 * update and revert and call the shared helpers here, which take every value from the variant held
 * in dbVariant. updateDBParamsConf rewrites key=value lines in the connection params file.
 * updateProductConf, configureMDS and revertMDSConfiguration each load the product configuration
 * XML afresh, change configuration elements and write the whole document back, so one helper's
 * edits reach the next only through that file.
 */
package com.zoho.creator.op.db.util;

import com.zoho.creator.op.db.variant.MickeyLiteDBVariant;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.servicelauncher.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class DBConfigurationHandler<T extends MickeyLiteDBVariant> {
	
	private static final Logger LOGGER = Logger.getLogger(DBConfigurationHandler.class.getName());
	/**
	 * Set once at construction; every helper below reads the driver, adapter and generator names,
	 * the exception sorter and the URL format from it.
	 */
	public final T dbVariant;
	
	public DBConfigurationHandler(T dbVariant) {
		this.dbVariant = dbVariant;
	}
	
	/**
	 * In MSSQLHandler this step appends the lines that update later rewrites and revert removes,
	 * so it must run before either of them.
	 */
	public abstract void configure() throws Exception;
	
	public abstract void update() throws Exception;
	
	public abstract void revert() throws Exception;
	
	/**
	 * Updates the database connection settings in database_params.conf so that
	 * the new database is used.
	 *
	 * @param host Host of the database
	 * @param port Port of the database, it can be null
	 * @param dbName Name of the database
	 * @param username User name of the database
	 * @param pass Password of the database
	 */
	public void updateDBParamsConf(String host, String port, String dbName, String username, String pass) {
		// Each pattern is ^(key=\s*)(.*)$, so it matches only when '=' follows the key directly; a
		// line written as "username = x" is not matched. The replacement is the whole new
		// key=value line, with the value inserted as given.
		LOGGER.log(Level.INFO, "Updating database_params.conf");
		String patternPrefix = "^(";
		String patternSuffix = "=\\s*)(.*)$";
		String equals = "=";
		Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "drivername" + patternSuffix,
				"drivername" + equals + dbVariant.jdbcDriver);
		Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "username" + patternSuffix,
				"username" + equals + username);
		Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "password" + patternSuffix,
				"password" + equals + pass);
		Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "url" + patternSuffix,
				"url" + equals + dbVariant.getJdbcURL(host, port, dbName));
		Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "exceptionsorterclassname" + patternSuffix,
				"exceptionsorterclassname" + equals + dbVariant.exceptionSorter);
		LOGGER.log(Level.INFO, "Updated database_params.conf");
	}
	
	/**
	 * Configures StartDBServer, DSAdapter and DBName in the product configuration with the given
	 * start DB flag and the adapter of the dbVariant respectively. Missing entries are added.
	 *
	 * @param startDB True to start the Database Server
	 */
	public void updateProductConf(boolean startDB) throws Exception {
		final String name = "name";
		final String value = "value";
		final String configuration = "configuration";
		final String startDBServerKey = "StartDBServer";
		final String dsAdapterKey = "DSAdapter";
		final String dbNameKey = "DBName";
		Document doc = Util.readXMLFile(OPConstants.PRODUCT_CONFIG_XML);
		doc.setXmlStandalone(true);
		// getElementsByTagName returns every configuration element at any depth, so each match is
		// updated, duplicates included; the flags only record that at least one was seen.
		NodeList nodeList = doc.getElementsByTagName(configuration);
		boolean startDBServerExists = false,dSAdapterExists = false,dBNameExists = false;
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element configurationElement = (Element) nodeList.item(i);
			String configurationName = configurationElement.getAttribute(name);
			
			switch (configurationName) {
				case startDBServerKey:
					startDBServerExists = true;
					configurationElement.setAttribute(value,String.valueOf(startDB));
					break;
				case dsAdapterKey:
					dSAdapterExists = true;
					configurationElement.setAttribute(value, dbVariant.dsAdapter);
					break;
				case dbNameKey:
					dBNameExists = true;
					// DBName is given the same dsAdapter value as DSAdapter, e.g. "mssql" for
					// MSSQLVariant.
					configurationElement.setAttribute(value, dbVariant.dsAdapter);
					break;
				default:
					break;
			}
		}
		
		// An entry that was not found is created with name and value attributes and appended to
		// the first extended-configurations element, so each call adds it at most once.
		if (!startDBServerExists) {
			addExtendedConfiguration(doc, newElement(doc, configuration, startDBServerKey, String.valueOf(startDB)));
		}
		if (!dSAdapterExists) {
			addExtendedConfiguration(doc, newElement(doc, configuration, dsAdapterKey, dbVariant.dsAdapter));
		}
		if (!dBNameExists) {
			addExtendedConfiguration(doc, newElement(doc, configuration, dbNameKey, dbVariant.dsAdapter));
		}
		// All edits stay in memory until this write, so an exception earlier leaves the file
		// unchanged.
		Util.writeIntoXMLFile(doc, OPConstants.PRODUCT_CONFIG_XML);
		
		LOGGER.log(Level.INFO, "Updated Product Conf with StartDBServer:{0}, DSAdapter:{1}", new Object[] {
			String.valueOf(startDB), dbVariant.dsAdapter
		});
	}
	
	/**
	 * Adds both configuration elements without checking for existing ones, so a second call leaves
	 * duplicates; revertMDSConfiguration names the same two entries.
	 */
	protected void configureMDS() throws IOException, ParserConfigurationException, SAXException {
		final String mds = "mds";
		final String dataSourcePlugIn = "DataSourcePlugIn";
		final String sqlGenerator = "sqlgenerator";
		final String property = "property";
		final String dbadapter = "dbadapter";
		final String mdsDSPlugin = "com.adventnet.ds.adapter.mds.MDSDataSourcePlugIn";
		Document doc = Util.readXMLFile(OPConstants.PRODUCT_CONFIG_XML);
		doc.setXmlStandalone(true);
		// For <configuration name="mds">
		Element mdsDBAdapter = newElement(doc, property, dbadapter, dbVariant.dbAdapter);
		Element mdsSQLGenerator = newElement(doc, property, sqlGenerator, dbVariant.sqlGenerator);
		
		Element element = newElement(doc, "configuration", mds, "");
		element.appendChild(mdsDBAdapter);
		element.appendChild(mdsSQLGenerator);
		addExtendedConfiguration(doc, element);
		// For <configuration name="DataSourcePlugIn">
		Element defaultDSAdapter = newElement(doc, property, "DefaultDSAdapter", dbVariant.dsAdapter);
		// The value is the MDS plug-in class, and the child DefaultDSAdapter property carries the
		// variant's adapter name.
		Element dataSourcePluginElement = newElement(doc, "configuration", dataSourcePlugIn, mdsDSPlugin);
		dataSourcePluginElement.appendChild(defaultDSAdapter);
		
		addExtendedConfiguration(doc, dataSourcePluginElement);
		
		Util.writeIntoXMLFile(doc, OPConstants.PRODUCT_CONFIG_XML);
	}
	
	/**
	 * Hands Util.updateXMLElement the two names that configureMDS adds, under
	 * extended-configurations, with null in place of attribute values.
	 */
	protected void revertMDSConfiguration() throws ParserConfigurationException, IOException, SAXException {
		Util.updateXMLElement(OPConstants.PRODUCT_CONFIG_XML,
			"extended-configurations", "configuration", "name",
			new ArrayList<String>(List.of("mds", "DataSourcePlugIn")),
			null
		);
	}
	
	private static Element newElement(Document doc, String type, String name, String value) {
		Element element = doc.createElement(type);
		element.setAttribute("name", name);
		element.setAttribute("value", value);
		
		return element;
	}
	
	/**
	 * If the document has no extended-configurations element, item(0) returns null and appendChild
	 * throws a NullPointerException before the file is written.
	 */
	private static void addExtendedConfiguration(Document doc, Element element) {
		doc.getElementsByTagName("extended-configurations").item(0).appendChild(element);
	}
	
}
