// Example: the caller's part for 003's OPUtils.configureDB, on <server.home>/conf.
//   SERVERID HOST PORT USER PASSWORD TYPE [REMOTEIPS]   (TYPE PGSQL, MYSQL or MSSQL; SERVERID 0 is an external DB)
// Calls configureDB, saves CreatorOPConf.json as a caller does, then prints database_params.conf,
// product-config.xml and the saved dbConf.
import com.zoho.servicelauncher.util.OPConfJson;
import com.zoho.servicelauncher.util.OPConstants;
import com.zoho.servicelauncher.util.OPUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class ConfigureDBExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 6) {
            System.out.println("usage: SERVERID HOST PORT USER PASSWORD PGSQL|MYSQL|MSSQL [REMOTEIPS]");
            System.exit(1);
        }
        OPUtils.configureDB(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4],
                OPConstants.DBType.valueOf(args[5]), args.length > 6 ? args[6] : null);
        OPConfJson.getInstance().save();
        System.out.println("database_params.conf:\n" + Files.readString(Paths.get(OPConstants.DB_PARAMS_CONF)));
        System.out.println("product-config.xml:\n" + Files.readString(Paths.get(OPConstants.PRODUCT_CONFIG_XML)));
        String json = Files.readString(Paths.get(OPConstants.getCreatorOpConfPath(OPConstants.SERVER_HOME)));
        System.out.println("CreatorOPConf.json dbConf: " + new JSONObject(json).getJSONObject("dbConf"));
    }
}
