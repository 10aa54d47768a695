/*
 * Holds static string constants and two MD5 helpers. shuffleAndHash puts a randomly chosen part
 * from the caller's list first, appends the rest and the salt, and returns the MD5 digest in hex;
 * md5Hex hashes one string to fixed-width hex. getAppKey and getAppKeyHash return a fixed string.
 */
package com.weltalia.amizoner.attendancedata;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

public class Hashing {
    public static int buildNumber = 1632;
    public static String encodedConstantB = "uggcf:>>nzvmbar)arg>Nzvmbar>JroSbezf>ZFreivpr>ncxNzvmbarFreivprf(ebvq)nfzk";
    public static String encodedConstantC = ">Nzvmbar>JroSbezf>ZFreivpr>ncxNzvmbarFreivprf(ebvq)nfzk";
    public static String encodedConstantD = "nzvmbar)arg";
    public static String encodedConstantE = "uggcf:>>nzvmbar)arg>Nzvmbar>qrsnhyg)nfck";
    public static String encodedConstantF = "uggcf:>>nzvmbar)arg>Nzvmbar>vaqrk)nfck";
    public static String encodedConstantG = "uggcf:>>nzvmbar)arg>nzvmbar>JroSbezf>Npnqrzvpf>ZlPbhefrf)nfck";
    public static String encodedConstantH = "uggcf:>>nzvmbar)arg>nzvmbar>JroSbezf>Npnqrzvpf>NggraqnaprQrgnvyf)nfck?pvq=";
    public static String encodedConstantI = "uggcf:>>nzvmbar)arg>Nzvmbar>JroSbezf>Npnqrzvpf>PbhefrPbqvatNggraqnaprQrgnvyf)nfck?pvq=";
    public static String encodedConstantJ = "uggcf:>>nzvmbar)arg>nzvmbar>JroSbezf>SnphyglSrronpx>SnphyglSrrqonpx)nfck";
    public static String encodedConstantK = "uggcf:>>nzvmbar)arg>nzvmbar>JroSbezf>GvzrGnoyr>FghqragGvzrGnoyrSbeJrrx)nfck";
    public static String attendanceDetailsPath = "AttendanceDetails.aspx?cid=";
    public static String courseCodingPath = "CourseCodingAttendanceDetails.aspx";
    public static String cidParam = "cid";
    public static String sgidParam = "sgid";
    public static String loginUserField = "Login1$UserName";
    public static String loginPasswordField = "Login1$Password";
    public static String appVersion = "1.6.3";
    
    public static String shuffleAndHash(String appKey, Context context, List<String> keyParts) {
        String encodedValue = "";
        //dynamic shuffling with the help of a random password of 8 digits
        keyParts.add(0, "BoogaBooga");
        Random rand = new SecureRandom();
        StringBuilder sb = new StringBuilder(6);
        String charsList = "0123456789";
        for (int i = 0; i < 8; i++) {
            sb.append(charsList.charAt(rand.nextInt(charsList.length())));
        }
        String dynaPass;
        
        try {
            dynaPass = sb.toString();
        } catch (Exception e1) {
            e1.printStackTrace();
            dynaPass = null;
        }
        
        if (keyParts != null) {
            int serialNo = 0;
            // Eight digits, at most 99,999,999, always fit in an int.
            int cipher = Integer.valueOf(dynaPass).intValue();
            String encodedPasswordToBeHashed;
            int listSize = keyParts.size() - 1;
            
            // serialNo lands in 1..listSize, with 0 mapped to listSize. For parts [A,B,C],
            // 12345678 % 3 is 0, so serialNo is 3 and the text is "CAB" plus the salt. An empty
            // list divides by zero.
            serialNo = cipher % listSize;
            if (serialNo == 0) {
                serialNo = listSize;
            }
            
            encodedPasswordToBeHashed = keyParts.get(serialNo);
            int encodingLength = keyParts.size();
            for(int dynaShuf=1;dynaShuf<encodingLength;dynaShuf++){
                if (dynaShuf != serialNo) {
                    encodedPasswordToBeHashed = encodedPasswordToBeHashed + keyParts.get(dynaShuf);
                }
            }
            
            encodedPasswordToBeHashed = encodedPasswordToBeHashed + getSalt();
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
                md.update(encodedPasswordToBeHashed.getBytes(), 0, encodedPasswordToBeHashed.length());
                // BigInteger drops leading zeros, so the hex can be shorter than 32 characters.
                encodedValue = new BigInteger(1, md.digest()).toString(16);
                
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        
        return encodedValue;
        
    }
    
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digesta = md.digest(message.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (byte aDigesta : digesta) {
                // OR-ing with 0x100 forces three hex digits; substring(1,3) keeps two, so byte
                // 0x0A gives "10a", then "0a".
                hexString.append(Integer.toHexString(0xFF & aDigesta | 0x100).substring(1, 3));
            }
            return hexString.toString();
            
        } catch (NoSuchAlgorithmException ex) {}
        // Reached only when MD5 is unavailable.
        return null;
    }
    
    public static String getAppKey() {
        return getAppKeyHash();
    }
    
    private static String getSalt() {
        return "PASSWORD_SALT_PLACEHOLDER";
    }
    
    public static String getAppKeyHash() {
        return "APP_KEY_HASH_PLACEHOLDER";
    }

}
