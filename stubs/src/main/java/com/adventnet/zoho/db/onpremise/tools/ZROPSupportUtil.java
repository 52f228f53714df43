// Stand-in for the on-premise support tools: the product's build information, read from
// <server.home>/conf/build_info.properties or from a given properties file; a missing file throws.
package com.adventnet.zoho.db.onpremise.tools;

import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ZROPSupportUtil {
    public static Properties getProductInfo() throws IOException {
        return getProductInfo(System.getProperty("server.home") + File.separator + "conf" + File.separator + "build_info.properties");
    }

    public static Properties getProductInfo(String path) throws IOException {
        return FileUtils.readPropertyFile(new File(path));
    }
}
