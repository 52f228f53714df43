/*
 * Turns connector zip files into encrypted .conn files. main scans a customConnector folder beside
 * the working directory and passes each .zip to doEncryption. doEncryption copies the zip into an
 * exportDir folder and AES-encrypts that copy with a fixed key through doCrypto. It then deletes
 * the plain copy and reports the result as a JSON object holding either filePath or message and
 * reason.
 */
package com.zoho.servicelauncher.util;

import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.gallery.servlet.TemplateException;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class EncryptConnector {

    private static final Logger LOGGER = Logger.getLogger(EncryptConnector.class.getName());

    public static void main(String[] args) {
        // The path is relative to the working directory, whereas doEncryption writes under the
        // server.home property when it is set.
        File folder = new File(".." + File.separator + "customConnector");
        if(!folder.exists()) {
            LOGGER.log(Level.WARNING, "{0} folder is not present", new Object[]{folder.getAbsolutePath()});
            return;
        }
        // listFiles returns null when the path is not a directory or cannot be read, so
        // requireNonNull throws there instead of looping.
        for(File tempFile : Objects.requireNonNull(folder.listFiles())) {
            // Only .zip names are taken, so the exportDir subfolder and its .conn outputs are
            // skipped on a later run.
            if(tempFile.exists() && tempFile.getName().endsWith(".zip")) {
                JSONObject respJson = doEncryption(tempFile, tempFile.getName());
                if(respJson.has("filePath")) {
                    LOGGER.log(Level.INFO, "Connector File ({0}) was encrypted successfully and placed in below path",new Object[]{tempFile.getName()});
                    LOGGER.log(Level.INFO,"\n#PATH ==> {0}", new Object[]{respJson.getString("filePath")});
                } else {
                    // A "fail" message means doEncryption caught an exception and set reason; any
                    // other result without filePath falls to the generic text.
                    LOGGER.log(Level.INFO,respJson.has("message") && respJson.getString("message").equals("fail") ? "Encryption failed for the {0} file. \n reason ==> {1}" : "Encryption failed unexpectly for this {0} file",
                    new Object[]{tempFile.getName(), respJson.optString("reason")});
                }
            }
        }
    }

    /**
     * Every exception is caught and recorded under message "fail" and reason, so callers inspect
     * the returned JSON and never get a throw.
     */
    public static JSONObject doEncryption(File file, String fileName) {
        LOGGER.log(Level.INFO, "\n\n\n ENCRYPTION PROCESS START -> {0} \n\n\n", new Object[]{file.getName()});
        JSONObject json = new JSONObject();
        String serverHome = AppResources.getProperty("server.home");
        try (FileInputStream fis = new FileInputStream(file)){
            File folder = new File((serverHome == null ? ".." : serverHome) + File.separator + "customConnector"+ File.separator +"exportDir");
            String destinationPath = folder.getAbsolutePath() + File.separator + fileName;
            folder.mkdirs();
            LOGGER.log(Level.INFO, "[------  Custom Connector Export directory was created  ------]");
            File zipfile = new File(destinationPath);
            // The base name is the text before the first dot: "sales.v2.zip" splits to "sales",
            // giving "sales.conn".
            File connFile = new File(folder.getAbsolutePath() + File.separator + fileName.split("[.]")[0] + ".conn");
            DFSUtil.writeIpInOut(new FileOutputStream(destinationPath), fis);
            LOGGER.log(Level.INFO,"[------  Connector ZIP File was writed into Export Dir   ------]");
            encrypt("CHANGE_ME_16BYTE", zipfile, connFile);
            LOGGER.log(Level.INFO, "[------  Connector ZIP File was encrypted successfully   ------]");
            // Only the unencrypted copy in exportDir is deleted; the source file passed in is left
            // as it was.
            deleteFolderAndFiles(zipfile);
            json.put("filePath", connFile.getAbsolutePath());
            LOGGER.log(Level.INFO, "\n\n\n ENCRYPTION PROCESS SUCCEED -> {0} \n\n\n", new Object[]{file.getName()});
        } catch (Exception e) {
            json.put("message", "fail");
            json.put("reason", e.getMessage());
            LOGGER.log(Level.SEVERE, "[------  {0} Connector ZIP File encryption was failed  ------]\n[------  Error {1}  ------]",new Object[]{file.getName(),e});
            LOGGER.log(Level.INFO, "\n\n\n ENCRYPTION PROCESS FAILED -> {0} \n\n\n", new Object[]{file.getName()});
        }
        return json;
    }

    public static void encrypt(String key, File inputFile, File outputFile)
            throws TemplateException {
        doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile);
    }

    private static void doCrypto(int cipherMode, String key, File inputFile,
            File outputFile) throws TemplateException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // The key's bytes use the platform default charset, and AES accepts only 16, 24 or 32
            // of them, otherwise init throws InvalidKeyException.
            Key secretKey = new SecretKeySpec(key.getBytes(), "AES");
            // A bare "AES" transformation leaves the mode and padding to the provider's defaults.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(cipherMode, secretKey);

            fis = new FileInputStream(inputFile);
            // The whole file is held in one array sized from length(), and the int cast limits
            // that size to the int range.
            byte[] inputBytes = new byte[(int) inputFile.length()];
            fis.read(inputBytes);

            byte[] outputBytes = cipher.doFinal(inputBytes);

            fos = new FileOutputStream(outputFile);
            fos.write(outputBytes);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException | IOException ex) {
            // All crypto and I/O failures are wrapped in a single TemplateException, which
            // doEncryption catches.
            throw new TemplateException("Error encrypting/decrypting file", ex);
        } finally {
            // Errors from close are swallowed so that the first exception, if any, is the one that
            // propagates.
            if(fis != null) {
                try{
                    fis.close();
                }catch(Exception e){}
            }
            if(fos != null) {
                try{
                    fos.close();
                }catch(Exception e){}
            }
        }
    }

    /**
     * Deletes depth first, children before their folder, because File.delete does not remove a
     * non-empty directory. Its boolean results are ignored and exceptions are only logged.
     */
    public static void deleteFolderAndFiles(File folder) {
        try {
            if(!folder.exists()){
                return;
            } 
            if(folder.isFile()){
                folder.delete();
                return;
            }
            for(File tempFile : Objects.requireNonNull(folder.listFiles())) {
                deleteFolderAndFiles(tempFile);
            }
            folder.delete();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while delete {0} folder", folder.getName());
        }
    }
}
