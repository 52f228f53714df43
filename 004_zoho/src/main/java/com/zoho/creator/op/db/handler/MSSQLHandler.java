/*
 * Extends the shared configuration for SQL Server. configure adds an offset-and-fetch flag,
 * appends an "iam" additional datasource block to database_params.conf, adds the MDS entries and
 * points two bean XML files at MSSQL-specific classes. update reruns the shared steps and rewrites
 * only the iam username, password and url lines in place, so it relies on configure having
 * appended them. revert undoes each step: it removes the flag, cuts the appended block out between
 * its first and last keys, removes the MDS entries and sets the bean classes back.
 */
package com.zoho.creator.op.db.handler;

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
        // Shared driver, URL and product XML edits run before the MSSQL-only additions.
        super.configure();
        Util.updateKeyValuePair(OPConstants.CONF_PROPS, "use.offsetandfetch.for.range", "true");
        LOGGER.log(Level.INFO, "Configuring MDS for MSSQL");
        OPConfJson opConfJson = OPConfJson.getInstance();
        // The block starts with dstypes and ends with the transaction_isolation line; revert finds
        // it by exactly these two markers, so both ends must stay in step with revert. The iam URL
        // adds selectMethod=cursor; to the shared URL, and each call appends another copy of the
        // block.
        Util.appendLinesToFile(OPConstants.DB_PARAMS_CONF, "dstypes=additional\n" +
                "additional.datasources=iam\n" +
                "iam.username=" + opConfJson.getDBUserName() + "\n" +
                "iam.password=" + opConfJson.getDBPassword() + "\n" +
                "iam.url=" + dbVariant.getJdbcURL(opConfJson.getDBHost(), opConfJson.getDBPort(), opConfJson.getDBName(), "selectMethod=cursor;") + "\n" +
                "iam.minsize=1\n" +
                "iam.maxsize=20\n" +
                "iam.transaction_isolation=TRANSACTION_READ_COMMITTED"
        );

        // Appends without checking, so calling configure twice leaves duplicate MDS entries.
        configureMDS();
        updateDataSourceBean(OPConstants.ACCOUNTS_BEAN_XML, "DataSourceBean", "com.zoho.accounts.onprem.util.IAMMSSQLDataSourceBeanImpl");
        updateDataSourceBean(OPConstants.SAS_UTILS_BEAN_XML, "SlaveDataSource", "com.zoho.accounts.onprem.util.IAMMSSQLSlaveDataSourceImpl");
    }

    @Override
    public void update() throws ParserConfigurationException, IOException, SAXException {
        // Calls super.configure rather than update, so MDS and bean files are left as they are.
        super.configure();
        LOGGER.log(Level.INFO, "Updating DB Params conf for MSSQL");
        // Spaces are allowed before "=", so a line like "iam.url = old" matches and is rewritten
        // as iam.url=newValue.
        final String patternPrefix = "^(", patternSuffix = "\\s*=\\s*)(.*)$";
        OPConfJson opConfJson = OPConfJson.getInstance();
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "iam.username" + patternSuffix, "iam.username" + "=" + opConfJson.getDBUserName());
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "iam.password" + patternSuffix, "iam.password" + "=" + opConfJson.getDBPassword());
        Util.findAndReplaceInFile(OPConstants.DB_PARAMS_CONF, patternPrefix + "iam.url" + patternSuffix, "iam.url" + "=" + dbVariant.getJdbcURL(opConfJson.getDBHost(), opConfJson.getDBPort(), opConfJson.getDBName(), "selectMethod=cursor;"));
    }

    @Override
    public void revert() throws ParserConfigurationException, IOException, SAXException {
        Util.removeKey(OPConstants.CONF_PROPS, "use.offsetandfetch.for.range");
        LOGGER.log(Level.INFO, "Reverting MDS configured for MSSQL");
        try {
            File file = new File(OPConstants.DB_PARAMS_CONF);
            String content = FileUtils.readFileToString(file, "UTF-8");
            final String start = "dstypes";
            final String end = "iam.transaction_isolation=TRANSACTION_READ_COMMITTED";
            // First dstypes and last end marker: if the block was appended more than once,
            // everything from the first block's start to the last block's end is cut.
            int initialIndex = content.indexOf(start);
            int finalIndex = content.lastIndexOf(end);

            // Removes the appended block together with the line break before it
            if (initialIndex != -1 && finalIndex != -1) {
                // Pattern.quote makes the cut text match literally, and starting one character
                // early takes the line break before the block with it. If either marker is
                // missing, the file is written back unchanged.
                content = content.replaceFirst(Pattern.quote(content.substring(initialIndex - 1, finalIndex + end.length())), "");
            }
            FileUtils.writeStringToFile(file, content, "UTF-8");
            LOGGER.log(Level.INFO, "Deleted additional Datasource settings from database_params.conf");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting additional Datasource settings from database_params.conf", e);
            throw e;
        }
        revertMDSConfiguration();
        updateDataSourceBean(OPConstants.SAS_UTILS_BEAN_XML, "SlaveDataSource", "com.zoho.accounts.onprem.util.SlaveDataSourceImpl");
        updateDataSourceBean(OPConstants.ACCOUNTS_BEAN_XML, "DataSourceBean", "com.adventnet.ds.DataSourceBeanImpl");
    }

    /**
     * Sets the classname attribute on Bean elements under beans whose bean_name equals the given
     * value.
     */
    private void updateDataSourceBean(String filePath, String conditionalAttributeValue, String beanClass) throws ParserConfigurationException, IOException, SAXException {
        HashMap<String, String> attr = new HashMap<>();
        attr.put("classname", beanClass);
        Util.updateXMLElement(filePath, "beans", "Bean", "bean_name", conditionalAttributeValue, attr);
    }
}
