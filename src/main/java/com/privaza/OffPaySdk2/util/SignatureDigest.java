/*
 * Computes MD5 and SHA-1 digests of the running app's first signing certificate and writes them
 * into a caller's JSON object under "md5" and "sha1". Each digest is rendered as uppercase hex
 * with a colon between bytes. putDigests looks up the package signatures and runs each hash in its
 * own try block, so a failure in one still lets the other be written. toHexString and
 * appendHexByte do the formatting. Any failure is printed and leaves infoJson without the affected
 * key.
 */
package com.privaza.OffPaySdk2.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

import org.json.JSONObject;

public class SignatureDigest {
    private static SignatureDigest instance = null;

    private SignatureDigest() {
    }

    public static SignatureDigest getInstance() {
        if (instance == null) {
            instance = new SignatureDigest();
        }
        return instance;
    }


    public void putDigests(Context context, JSONObject infoJson) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is used; an empty array throws here, and the outer catch
            // then skips both digests.
            Signature signature = signatures[0];

            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
                md5.update(signature.toByteArray());
                byte[] messageDigest = md5.digest();
                String digest = toHexString(messageDigest);//得到MD5特征字符串
                // Both branches store a string, so once the digest succeeds the "md5" key is
                // present.
                if (digest == null || "".equals(digest)) {
                    infoJson.put("md5", "");
                } else {
                    infoJson.put("md5", digest);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Hashes the same certificate bytes as the MD5 block; this block runs even when
                // MD5 failed.
                MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                sha1.update(signature.toByteArray());
                byte[] messageDigest = sha1.digest();//签名的哈希特征码
                String digest = toHexString(messageDigest);
                if (digest == null || "".equals(digest)) {
                    infoJson.put("sha1", "");
                } else {
                    infoJson.put("sha1", digest);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void appendHexByte(byte b, StringBuffer sb) {
        char hex[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
                'B', 'C', 'D', 'E', 'F' };
        // Masking with 0xf0 before shifting keeps sign extension out of the index; e.g. b = -1
        // (0xFF) gives high 15 and low 15, which appends "FF".
        int high = (b & 0xf0) >> 4;
        int low = b & 0x0f;
        sb.append(hex[high]);
        sb.append(hex[low]);
    }
    public String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        int size = bytes.length;
        for (int i = 0; i < size; ++i) {
            appendHexByte(bytes[i], sb);
            // The separator goes only between bytes, so {0x0A, 0xB1} becomes "0A:B1" with no
            // trailing colon, and a 16-byte MD5 digest yields 47 characters.
            if (i < size - 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

}
