// Example: the caller's part for 010's OPConnectorUtil, on <server.home>/conf/Migration/connector/connectors.json.
//   include GROUP REF...  includeConnectorReference (one REF) or includeConnectorReferences (several)
//   remove GROUP REF      removeConnectorReference
//   list GROUP            getConnectorSet only
// GROUP is HYBRID, ON_PREMISE or ON_PREMISE_PROXIED. After the call the group's set is printed.
import com.zoho.servicelauncher.util.OPConnectorUtil;
import com.zoho.servicelauncher.util.OPConnectorUtil.ConnectorDeploymentGroupKey;

import java.util.Arrays;

public class ConnectorExample {
    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        boolean ok = (mode.equals("include") && args.length >= 3) || (mode.equals("remove") && args.length == 3)
                || (mode.equals("list") && args.length == 2);
        if (!ok) {
            System.out.println("usage: include GROUP REF... | remove GROUP REF | list GROUP (GROUP: HYBRID, ON_PREMISE, ON_PREMISE_PROXIED)");
            System.exit(1);
        }
        ConnectorDeploymentGroupKey group = ConnectorDeploymentGroupKey.valueOf(args[1]);
        if (mode.equals("include") && args.length == 3) {
            OPConnectorUtil.includeConnectorReference(group, args[2]);
        } else if (mode.equals("include")) {
            OPConnectorUtil.includeConnectorReferences(group, Arrays.asList(args).subList(2, args.length));
        } else if (mode.equals("remove")) {
            OPConnectorUtil.removeConnectorReference(group, args[2]);
        }
        System.out.println(group + " = " + OPConnectorUtil.getConnectorSet(group));
    }
}
