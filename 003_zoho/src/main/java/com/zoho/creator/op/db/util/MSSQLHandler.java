/*
 * Switches the product to Microsoft SQL Server and back. configure turns on the offset-and-fetch
 * property, appends an extra "iam" datasource block to the database params file, adds the MDS
 * entries through the base class and points two bean XML files at MSSQL classes. update rewrites
 * the block's username, password and URL from current OPConfJson values. revert undoes each step
 * and restores the default bean classes. It finds the block by its first and last lines, so
 * configure must run first and the block has to keep that shape.
 */
package com.zoho.creator.op.db.util;

import com.zoho.creator.op.db.variant.MSSQLVariant;
import com.zoho.servicelauncher.util.OPConfJson;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

public class MSSQLHandler extends DBConfigurationHandler<MSSQLVariant> {
	
	private static final Logger LOGGER = Logger.getLogger(MSSQLHandler.class.getName());
	
	public MSSQLHandler() {
		super(new MSSQLVariant());
	}
	
	@Override
	public void configure() throws IOException, ParserConfigurationException, SAXException {
		Util.updateKeyValuePair(OPConstants.CONF_PROPS, "use.offsetandfetch.for.range", "true");
		LOGGER.log(Level.INFO, "Configuring MDS for MSSQL");

		OPConfJson opConfJson = OPConfJson.getInstance();
		Util.appendLinesToFile(OPConstants.DB_PARAMS_CONF,
			"dstypes=additional\n"
				+ "additional.datasources=iam\n"
				+ "iam.username=" + opConfJson.getDBUserName() + "\n" + "iam.password=" + opConfJson.getDBPassword() + "\n"
				+ "iam.url=" + dbVariant.getJdbcURL(
				opConfJson.getDBHost(),
				opConfJson.getDBPort(),
				opConfJson.getDBName(),
				"selectMethod=cursor;")
				+ "\n"
				+ "iam.minsize=1\n" + "iam.maxsize=20\n" + "iam.transaction_isolation=TRANSACTION_READ_COMMITTED"
		);

		configureMDS();
		updateDataSourceBean(
			OPConstants.ACCOUNTS_BEAN_XML,
			"DataSourceBean",
			"com.zoho.accounts.onprem.util.IAMMSSQLDataSourceBeanImpl"
		);
		updateDataSourceBean(
			OPConstants.SAS_UTILS_BEAN_XML,
			"SlaveDataSource",
			"com.zoho.accounts.onprem.util.IAMMSSQLSlaveDataSourceImpl"
		);
	}
	
	@Override
	public void update() {
		LOGGER.log(Level.INFO, "Updating DB Params conf for MSSQL");
		String patternPrefix = "^(";
		// Unlike the base class patterns, these allow spaces before '='. Only the three iam lines
		// are rewritten; minsize, maxsize and isolation stay as configure wrote them.
		String patternSuffix = "\\s*=\\s*)(.*)$";
		OPConfJson opConfJson = OPConfJson.getInstance();
		Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "iam.username" + patternSuffix,
			"iam.username=" + opConfJson.getDBUserName());
		Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "iam.password" + patternSuffix,
			"iam.password=" + opConfJson.getDBPassword());
		Util.findAndReplaceInFile(
			OPConstants.DB_PARAMS_CONF, patternPrefix + "iam.url" + patternSuffix,
			"iam.url=" + dbVariant.getJdbcURL(opConfJson.getDBHost(),
				opConfJson.getDBPort(),
				opConfJson.getDBName(),
				"selectMethod=cursor;"
			)
		);
	}
	
	@Override
	public void revert() throws ParserConfigurationException, IOException, SAXException {
		Util.removeKey(OPConstants.CONF_PROPS, "use.offsetandfetch.for.range");
		LOGGER.log(Level.INFO, "Reverting MDS configured for MSSQL");
		try {
			File file = new File(OPConstants.DB_PARAMS_CONF);
			String content = FileUtils.readFileToString(file, "UTF-8");
			// The cut runs from the first dstypes to the last isolation line. If configure ran
			// more than once, every block and anything between them is removed in one cut.
			int initialIndex = content.indexOf("dstypes");
			int finalIndex = content.lastIndexOf("iam.transaction_isolation=TRANSACTION_READ_COMMITTED");
			// 52 is the length of iam.transaction_isolation=TRANSACTION_READ_COMMITTED, so
			// finalIndex+52 ends the cut right after that text. Pattern.quote makes replaceFirst
			// treat the cut text literally.
			if (initialIndex != -1 && finalIndex != -1) {
				// Removes the block from the preceding line break up to the end of the last appended line
				content = content.replaceFirst(Pattern.quote(content.substring(initialIndex-1, finalIndex+52)), "");
			}
			// The file is written back even when no block was found, with its content unchanged.
			FileUtils.writeStringToFile(file, content, "UTF-8");
			LOGGER.log(Level.INFO, "Deleted additional Datasource settings from database_params.conf");
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,
				"Exception while deleting additional Datasource settings from database_params.conf", e
			);
			// Rethrowing stops revert here, so the MDS entries and bean classes stay in their
			// MSSQL state.
			throw e;
		}
		revertMDSConfiguration();
		// The bean files are restored in the reverse of the order configure changed them.
		updateDataSourceBean(
			OPConstants.SAS_UTILS_BEAN_XML,
			"SlaveDataSource",
			"com.zoho.accounts.onprem.util.SlaveDataSourceImpl"
		);
		updateDataSourceBean(
			OPConstants.ACCOUNTS_BEAN_XML,
			"DataSourceBean",
			"com.adventnet.ds.DataSourceBeanImpl"
		);
	}
	
	/**
	 * Hands Util.updateXMLElement the beans and Bean tags, the bean_name attribute with
	 * conditionalAttributeValue, and a one-entry map that sets classname to beanClass.
	 */
	private void updateDataSourceBean(String filePath, String conditionalAttributeValue, String beanClass) throws ParserConfigurationException, IOException, SAXException {
		final HashMap<String, String > attr = new HashMap<>();
		attr.put("classname", beanClass);
		Util.updateXMLElement(
			filePath,
			"beans",
			"Bean",
			"bean_name", conditionalAttributeValue, attr);
	}

}
