// Example: the caller's part for 004's DB handlers, on <server.home>/conf.
//   TYPE ACTION   (TYPE PGSQL, MYSQL or MSSQL; ACTION configure, update or revert)
// The handler takes host, port, user, password and server id from CreatorOPConf.json's dbConf
// (printed first). Calls OPConstants.DBType.valueOf(TYPE).getHandler().ACTION(), then prints
// database_params.conf and product-config.xml.
import com.zoho.creator.op.db.handler.DBConfigurationHandler;
import com.zoho.servicelauncher.util.OPConstants;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class DBHandlerExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !args[1].matches("configure|update|revert")) {
            System.out.println("usage: PGSQL|MYSQL|MSSQL configure|update|revert");
            System.exit(1);
        }
        String json = Files.readString(Paths.get(OPConstants.getCreatorOpConfPath(OPConstants.SERVER_HOME)));
        System.out.println("CreatorOPConf.json dbConf: " + new JSONObject(json).getJSONObject("dbConf"));
        DBConfigurationHandler<?> handler = OPConstants.DBType.valueOf(args[0]).getHandler();
        if (args[1].equals("configure")) {
            handler.configure();
        } else if (args[1].equals("update")) {
            handler.update();
        } else {
            handler.revert();
        }
        System.out.println("database_params.conf:\n" + Files.readString(Paths.get(OPConstants.DB_PARAMS_CONF)));
        System.out.println("product-config.xml:\n" + Files.readString(Paths.get(OPConstants.PRODUCT_CONFIG_XML)));
    }
}
