/*
 * Turns a user string into a password by filtering it to a chosen character set and padding it
 * with Base64-encoded material up to the requested length. It also builds a device fingerprint and
 * activation code from Android build fields. format relies on repeatFormat for all filtering, and
 * getActivateCode chains getDeviceIdHex, md5 and bytes2Hex.
 */
package com.bravorix.PasswordManager;

import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralUtils {

	/**
	 * @param src
	 *            自定义字符串
	 * @param charSet
	 *            字符集
	 * @param passwordLength
	 *            密码长度
	 * @return 密码
	 */
	public static String format(String src, CharSet charSet, int passwordLength) {

		String coded = "";
		String result = "";
		String tmp = "";
		coded = repeatFormat(src, charSet);
		// 检查密码是否够长，如果长度不够，重复追加编码后的字符串直到长度够为止
		while (coded.length() < passwordLength) {
			// src.getBytes() uses the platform default charset. When the filtered encoding is
			// non-empty, src stays the same, so each later pass appends that same chunk again.
			tmp = Base64.encodeToString(src.getBytes(), Base64.DEFAULT);
			String added = repeatFormat(tmp, charSet);
			// 编码后没有可用字符时，下次改为编码这次的结果
			if (added.isEmpty())
				src = tmp;
			coded += added;
		}
		// 去除多余长度的字符
		if (coded.length() > passwordLength)
			result = coded.substring(0, passwordLength);
		else
			result = coded;

		return result;
	}

	public static String repeatFormat(String src, CharSet charSet) {
		String result = "";
		// Lowercasing first means every branch works on lowercase text, and the default branch
		// returns the lowercased input unfiltered.
		result = src.toLowerCase();
		String regEx = "";
		Pattern pattern;
		Matcher matcher;
		switch (charSet) {
		case Numbers:
			// 过滤数字之外的字符
			regEx = "[^0-9]";
			pattern = Pattern.compile(regEx);
			matcher = pattern.matcher(result);
			// Example: "Ab3-9" is lowercased to "ab3-9" and filtered to "39".
			result = matcher.replaceAll("").trim();
			break;
		case LowcaseAndNumbers:
			// The leading strip starts the result at the first letter: "12ab-3" becomes "ab-3"
			// before the second filter.
			regEx = "^[^a-z]*";
			pattern = Pattern.compile(regEx);
			matcher = pattern.matcher(result);
			// 去除首部非字母字符
			result = matcher.replaceAll("").trim();
			result = result.toLowerCase();
			// 过滤除数字、小写字母外的字符
			regEx = "[^0-9[a-z]]";
			pattern = Pattern.compile(regEx);
			matcher = pattern.matcher(result);
			result = matcher.replaceAll("").trim();
			break;
		case LetterAndNumbers:
			regEx = "^[^a-z]*";
			pattern = Pattern.compile(regEx);
			matcher = pattern.matcher(result);
			// 去除首部非字母字符
			result = matcher.replaceAll("").trim();
			// 过滤除数字、小写字母外的字符
			regEx = "[^0-9[a-z]]";
			pattern = Pattern.compile(regEx);
			matcher = pattern.matcher(result);
			// The emptiness check below keeps substring(0, 1) from running when filtering removed
			// every character.
			result = matcher.replaceAll("").trim();
			// 首字母大写，其余小写
			if (!result.isEmpty())
				result = result.substring(0, 1).toUpperCase() + result.substring(1).toLowerCase();
			break;
		default:
			break;
		}

		return result;
	}

    /*
    * 返回设备识别码
    * */
    public static String getDeviceId() {
        // "35" followed by 13 digits, one per build field, each being that field's length modulo
        // 10; a field of length 12 contributes "2".
        String m_szDevIDShort = "35" +
                Build.BOARD.length()%10 +
                Build.BRAND.length()%10 +
                Build.CPU_ABI.length()%10 +
                Build.DEVICE.length()%10 +
                Build.DISPLAY.length()%10 +
                Build.HOST.length()%10 +
                Build.ID.length()%10 +
                Build.MANUFACTURER.length()%10 +
                Build.MODEL.length()%10 +
                Build.PRODUCT.length()%10 +
                Build.TAGS.length()%10 +
                Build.TYPE.length()%10 +
                Build.USER.length()%10 ;
        return m_szDevIDShort;
    }

    public static String getDeviceIdHex() {
        // Same scheme in base 16, after "dev": a field of length 12 contributes "c".
        String m_szDevID = "dev" +
                Integer.toHexString(Build.BOARD.length()%16) +
                Integer.toHexString(Build.BRAND.length()%16) +
                Integer.toHexString(Build.CPU_ABI.length()%16) +
                Integer.toHexString(Build.DEVICE.length()%16) +
                Integer.toHexString(Build.DISPLAY.length()%16) +
                Integer.toHexString(Build.HOST.length()%16) +
                Integer.toHexString(Build.ID.length()%16) +
                Integer.toHexString(Build.MANUFACTURER.length()%16) +
                Integer.toHexString(Build.MODEL.length()%16) +
                Integer.toHexString(Build.PRODUCT.length()%16) +
                Integer.toHexString(Build.TAGS.length()%16) +
                Integer.toHexString(Build.TYPE.length()%16) +
                Integer.toHexString(Build.USER.length()%16) ;
        return m_szDevID;
    }

    public static String getActivateCode() {
    	// The 32-character hex digest loses characters 10 to 19, and the remaining 22 are hashed
    	// again. The code depends only on build field lengths, so devices whose fields have equal
    	// lengths get the same code.
    	String deviceMd5 = md5(getDeviceIdHex());
        return md5(deviceMd5.substring(0,10)+deviceMd5.substring(20));
    }

    /**
     * Hashes the default-charset bytes of val and returns the digest as uppercase hex, or an empty
     * string if MD5 is unavailable.
     */
    public static String md5(String val) {
        String result = "";

        try {
            MessageDigest m=MessageDigest.getInstance("MD5");
            m.update(val.getBytes());
            byte s[ ] = m.digest( );
            result=bytes2Hex(s).toUpperCase();
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String bytes2Hex(byte bytes[ ]) {

        if (bytes == null) {
            return null;
        }

        StringBuilder resultSB = new StringBuilder();

        for (byte b : bytes) {
            // Masking with 0xFF removes sign extension, so byte -1 gives "ff" rather than
            // "ffffffff"; single-digit values get a leading zero, so 10 gives "0a".
            String cur = Integer.toHexString(b&0xFF);

            if (cur.length()<2) {
                resultSB.append("0");
            }

            resultSB.append(cur);
        }

        return resultSB.toString();
    }

}
