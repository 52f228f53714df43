/*
 * Writes database connection settings into database_params.conf and the product configuration XML,
 * using values read from OPConfJson and names supplied by a database variant object (driver, JDBC
 * URL, exception sorter, adapters). configure first rewrites key=value lines in the properties
 * file by regex, then loads the XML, sets or appends the StartDBServer, DSAdapter and DBName
 * entries, and writes it back. Subclasses call configureMDS and revertMDSConfiguration to add or
 * remove MDS entries under extended-configurations. Each XML method reads the file fresh and
 * writes the whole document back, so one method's edits reach another only through the file.
 */
package com.zoho.creator.op.db.handler;

import com.zoho.creator.op.db.variant.MickeyLiteDBVariant;
import com.zoho.servicelauncher.util.OPConfJson;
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

/**
 * The type parameter fixes which variant class supplies the driver, URL and adapter values; each
 * subclass passes its own variant to this constructor.
 */
public class DBConfigurationHandler<T extends MickeyLiteDBVariant> {

    private static final Logger LOGGER = Logger.getLogger(DBConfigurationHandler.class.getName());

    /**
     * Set once per handler; subclasses also read it to build their own JDBC URLs.
     */
    public final T dbVariant;

    public DBConfigurationHandler(T dbVariant) {
        this.dbVariant = dbVariant;
    }

    /**
     * Properties file first, then XML; XML entries that already exist are overwritten rather than
     * appended again.
     */
    public void configure() throws ParserConfigurationException, IOException, SAXException {
        OPConfJson json = OPConfJson.getInstance();
        updateDBParamsConf(json.getDBHost(), json.getDBPort(), json.getDBName(), json.getDBUserName(), json.getDBPassword());
        updateProductConf(json.usingBundledDBFromThisServer());
    }

    /**
     * The base update is a full configure; MSSQLHandler overrides it to also refresh its appended
     * iam lines.
     */
    public void update() throws ParserConfigurationException, IOException, SAXException {
        configure();
    }

    /**
     * Does nothing here; only subclasses with extra edits override it.
     */
    public void revert() throws Exception {
    }

    private void updateDBParamsConf(String host, String port, String dbName, String username, String pass) {
        // For key "url" the pattern becomes ^(url=\s*)(.*)$: group 1 is the key, equals sign and
        // spaces, group 2 the old value, and the replacement writes url=newValue. No spaces are
        // allowed before "=" here, unlike the MSSQL pattern.
        final String patternPrefix = "^(", patternSuffix = "=\\s*)(.*)$", equals = "=";
        LOGGER.log(Level.INFO, "Updating database_params.conf");
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "drivername" + patternSuffix, "drivername" + equals + dbVariant.jdbcDriver);
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "username" + patternSuffix, "username" + equals + username);
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "password" + patternSuffix, "password" + equals + pass);
        // The variant builds the URL from host, port and database name.
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "url" + patternSuffix, "url" + equals + dbVariant.getJdbcURL(host, port, dbName));
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "exceptionsorterclassname" + patternSuffix, "exceptionsorterclassname" + equals + dbVariant.exceptionSorter);
        LOGGER.log(Level.INFO, "Updated database_params.conf");
    }

    /**
     * startDB comes from whether OPConfJson reports the bundled database running on this server,
     * and is stored as the string "true" or "false".
     */
    private void updateProductConf(boolean startDB) throws ParserConfigurationException, IOException, SAXException {
        final String name = "name", value = "value", configuration = "configuration",
                startDBServerKey = "StartDBServer", dsAdapterKey = "DSAdapter", dbNameKey = "DBName";

        Document doc = Util.readXMLFile(OPConstants.PRODUCT_CONFIG_XML);
        doc.setXmlStandalone(true);
        // Every configuration element in the document is scanned, not only those under
        // extended-configurations, so duplicates with a known name all receive the new value.
        NodeList nodeList = doc.getElementsByTagName(configuration);

        // These flags record which keys were found so only the missing ones are appended after the
        // loop.
        boolean startDBServerExists = false, dSAdapterExists = false, dBNameExists = false;

        for (int i = 0; i < nodeList.getLength(); i++) {
            Element configurationElement = (Element) nodeList.item(i);
            String configurationName = configurationElement.getAttribute(name);
            switch (configurationName) {
                case startDBServerKey:
                    startDBServerExists = true;
                    configurationElement.setAttribute(value, String.valueOf(startDB));
                    break;
                case dsAdapterKey:
                    dSAdapterExists = true;
                    configurationElement.setAttribute(value, dbVariant.dsAdapter);
                    break;
                case dbNameKey:
                    dBNameExists = true;
                    configurationElement.setAttribute(value, dbVariant.dsAdapter);
                    break;
            }
        }

        // Missing entries go to the first extended-configurations element.
        if (!startDBServerExists) {
            addExtendedConfiguration(doc, newElement(doc, configuration, startDBServerKey, String.valueOf(startDB)));
        }
        if (!dSAdapterExists) {
            addExtendedConfiguration(doc, newElement(doc, configuration, dsAdapterKey, dbVariant.dsAdapter));
        }
        if (!dBNameExists) {
            addExtendedConfiguration(doc, newElement(doc, configuration, dbNameKey, dbVariant.dsAdapter));
        }

        Util.writeIntoXMLFile(doc, OPConstants.PRODUCT_CONFIG_XML);
        LOGGER.log(Level.INFO, "Updated Product Conf with StartDBServer:{0}, DSAdapter:{1}", new Object[]{String.valueOf(startDB), dbVariant.dsAdapter});
    }

    /**
     * Appends a "mds" configuration holding dbadapter and sqlgenerator property children, and a
     * DataSourcePlugIn configuration holding a DefaultDSAdapter property. Nothing checks for
     * existing entries, so each call appends another pair.
     */
    protected void configureMDS() throws IOException, ParserConfigurationException, SAXException {
        final String mds = "mds", dataSourcePlugIn = "DataSourcePlugIn", sqlGenerator = "sqlgenerator",
                configuration = "configuration", property = "property", dbadapter = "dbadapter",
                mdsDSPlugin = "com.adventnet.ds.adapter.mds.MDSDataSourcePlugIn";

        Document doc = Util.readXMLFile(OPConstants.PRODUCT_CONFIG_XML);
        doc.setXmlStandalone(true);

        Element mdsDBAdapter = newElement(doc, property, dbadapter, dbVariant.dbAdapter),
                mdsSQLGenerator = newElement(doc, property, sqlGenerator, dbVariant.sqlGenerator);

        // The mds element's own value is empty; its settings live in the child properties.
        Element element = newElement(doc, configuration, mds, "");
        element.appendChild(mdsDBAdapter);
        element.appendChild(mdsSQLGenerator);
        addExtendedConfiguration(doc, element);
        Element defaultDSAdapter = newElement(doc, property, "DefaultDSAdapter", dbVariant.dsAdapter);
        Element dataSourcePluginElement = newElement(doc, configuration, dataSourcePlugIn, mdsDSPlugin);
        dataSourcePluginElement.appendChild(defaultDSAdapter);
        addExtendedConfiguration(doc, dataSourcePluginElement);

        Util.writeIntoXMLFile(doc, OPConstants.PRODUCT_CONFIG_XML);
    }

    /**
     * Targets configuration elements under extended-configurations whose name is mds or
     * DataSourcePlugIn, the two names configureMDS adds.
     */
    protected void revertMDSConfiguration() throws ParserConfigurationException, IOException, SAXException {
        Util.updateXMLElement(OPConstants.PRODUCT_CONFIG_XML, "extended-configurations", "configuration", "name",
                new ArrayList<String>(List.of("mds", "DataSourcePlugIn")), null);
    }

    /**
     * Used for both configuration and property tags; every element gets exactly a name and a value
     * attribute.
     */
    private static Element newElement(Document doc, String type, String name, String value) {
        Element element = doc.createElement(type);
        element.setAttribute("name", name);
        element.setAttribute("value", value);
        return element;
    }

    private static void addExtendedConfiguration(Document doc, Element element) {
        // Only the first extended-configurations element is used; if none exists, item(0) returns
        // null and appendChild throws NullPointerException.
        doc.getElementsByTagName("extended-configurations").item(0).appendChild(element);
    }
}
