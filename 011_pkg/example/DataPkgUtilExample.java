// Example: does a caller's part for DataPkgUtil. Prints getReportsLoginUrl(), then calls
// waitForReportsInitialization(), which polls ../bin/initialized.lock every 3 s (up to 30 minutes)
// and, once it is there, deletes it and prepackage.lock and ends the JVM with exit code 0.
import com.zoho.servicelauncher.data.pkg.DataPkgUtil;

public class DataPkgUtilExample {
    public static void main(String[] args) throws Exception {
        System.out.println("getReportsLoginUrl = " + DataPkgUtil.getReportsLoginUrl());
        System.out.println("waiting for ../bin/initialized.lock");
        DataPkgUtil.waitForReportsInitialization();
        System.out.println("gave up waiting after 30 minutes");
    }
}
