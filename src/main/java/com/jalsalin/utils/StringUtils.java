/*
 * Static text helpers for the app: string reversal, uppercase MD5 hex digests, relative and
 * formatted times from Unix-second timestamps, first-letter pinyin for Chinese text, phone and
 * ID-card format checks with masking, and an input length filter. The methods share no state. The
 * input filter measures text through getCharacterNum, which adds getChineseNum to the plain
 * length, and idCardToDisplayAble masks only what isIdCardNumber accepts. Timestamps are seconds
 * and are turned into milliseconds before formatting in the default time zone.
 */
package com.jalsalin.utils;

import android.annotation.SuppressLint;
import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * 字符串工具
 */

public class StringUtils {
	
	/**倒置*/
	public static String reSort(String string) {
		// StringBuffer.reverse keeps surrogate pairs in their original order, so characters
		// outside the Basic Multilingual Plane come through the reversal intact.
		StringBuffer stringbuffer = new StringBuffer(string);
		return stringbuffer.reverse().toString();
	}
	
	/**时间戳转友好的时间间隔显示*/
	public static String getTimeInterval(int timestamp) {
		String word;
		// Timestamps are in seconds. Future times show as MM-dd. Times since today's start show as
		// a relative interval. Times since yesterday's start show as "昨天", older ones as MM-dd.
		int dayStart = CalendarUtil.getStartOfToday();
		// Dividing by 1000 puts now in the same seconds unit as timestamp.
		int now = (int) (System.currentTimeMillis() / 1000);
		if (timestamp > now) {
			DateFormat sdf = new SimpleDateFormat("MM-dd");
			Date mDate = new Date();   
			// The 1000L literal widens the product to long before multiplying, so second counts
			// above about 2147483 do not overflow int.
			Long mSeconds = timestamp * 1000L;   
			mDate.setTime(mSeconds);   
			word = sdf.format(mDate);
		} else if(timestamp >= dayStart) {
			// Each branch truncates to whole units: 150 s ago gives 2分钟前, and 3700 s ago gives
			// 1小时前.
			int timeAway = now - timestamp;
			if (timeAway < 60) {
				word = "刚刚";
			} else if (timeAway < 60 * 60) {
				word = "" + (timeAway / 60) + "分钟前"; // minute
			} else if (timeAway < 60 * 60 * 24) {
				word = "" + (timeAway / 3600) + "小时前"; // hour
			} else {
				word = "今天"; // day
			}
		} else {
			Timestamp time = new Timestamp(timestamp * 1000);
			// 0 for 1 to 86400 s before today's start, which is yesterday and shows "昨天". For
			// example, 100000 s before the start gives 1 and shows MM-dd.
			int dayAway = (dayStart - timestamp - 1) / (60 * 60 * 24);
			if(dayAway < 1) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				word = "昨天";
			} else {
				DateFormat sdf = new SimpleDateFormat("MM-dd");
				Date mDate = new Date();   
				Long mSeconds = timestamp * 1000L;   
				mDate.setTime(mSeconds);   
				word = sdf.format(mDate);
			}
		}
		return word;
	}
	
	/**MD5摘要（UTF-8编码，大写十六进制）*/
    public static String md5(final String string) {
        byte[] hash;
        try {
            // Both checked exceptions are rethrown as unchecked ones, so callers need no try
            // block.
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            hash = digest.digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        // b & 0xFF turns the signed byte into 0–255, and values below 0x10 get a leading zero, so
        // each byte yields exactly two digits; a 16-byte digest gives 32 characters, and byte 0x0A
        // becomes "0A" after upper-casing.
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString().toUpperCase();
    }
    
	/**汉字转成拼音首字母*/
	public static String converterToPinyinSpell(String chines){   
        String pinyinName = "";
        char[] nameChar;
        try {
        	// A null argument makes toCharArray throw, and the catch turns that into an empty
        	// result.
        	nameChar = chines.toCharArray();
        } catch (Exception e) {
        	return pinyinName;
        }
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();   
        defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);  
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);  
        for (int i = 0; i < nameChar.length; i++) {   
        	// Characters up to 128 are copied unchanged; higher ones are replaced by the first
        	// letter of their first pinyin reading, so "张三a" gives "ZSa".
        	if(nameChar[i] > 128) {
	            try {   
	                // A character with no pinyin makes this lookup throw; the exception is caught
	                // and that character is dropped from the result.
	                pinyinName += PinyinHelper.toHanyuPinyinStringArray( nameChar[i], defaultFormat)[0].charAt(0);   
	            } catch (Exception e) { e.printStackTrace();   
	            }   
	        } else {   
	            pinyinName += nameChar[i];   
	        }   
        }   
        return pinyinName;   
    }
	
	 /**
     * 判断字符串是否为手机或座机号码
     */
    public static boolean isMobileOrTelphone(String phoneText) {
        return isMobile(phoneText) || isTelphone(phoneText);
    }
	
	/**
     * 判断字符串是否为手机号码
     */
    public static boolean isMobile(String phoneText) {
        boolean res = false;
        if (phoneText==null || phoneText.equals("")) return res;
        // The length check runs before the pattern. The pattern needs 11 digits starting with 1
        // and then 3 to 9, e.g. "13812345678" or "19912345678".
        if (phoneText.length()!=11) return res;
        Pattern pattern = Pattern.compile("^1[3-9]\\d{9}$", Pattern.CASE_INSENSITIVE);
        try {
            Matcher matcher = pattern.matcher(phoneText);
            // find on a pattern anchored at both ends acts as a whole-string match; any exception
            // while matching is reported as false.
            boolean isMobile = matcher.find();
            if (isMobile) {
                res = true;
            }
        } catch (Exception e) {
            res = false;
        }
        return res;
    }
    
	/**
	 * 判断字符串是否为座机号码
	 */
	public static boolean isTelphone(String phoneText) {
		boolean res = false;
		if (phoneText == null || phoneText.equals(""))
			return res;
		// The pattern takes an optional area code of 0 plus two or three digits with an optional
		// dash or space, a 7- or 8-digit number not starting with 0, and an optional 1–4 digit
		// extension after a dash, space or plus; "010-12345678" and "1234567" both match.
		if (phoneText.length() < 7 || phoneText.length() > 18)
			return res;
		Pattern pattern = Pattern
				.compile(
						"^(0\\d{2,3}[- ]?)?[1-9]\\d{6,7}([- \\+]\\d{1,4})?$",
						Pattern.CASE_INSENSITIVE);
		try {
			Matcher matcher = pattern.matcher(phoneText);
			boolean isStaticNoSub = matcher.find();
			if (isStaticNoSub) {
				res = true;
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	/**
	 * 输入框长度限制，中文按2长度进行计算
	 */
	public static InputFilter.LengthFilter getInputFilterWithChineseLenDouble(final int maxLen) {
        return new InputFilter.LengthFilter(maxLen) {
            // The whole current text and the whole incoming source are measured, with Chinese
            // characters counting double. If the sum is over maxLen, the insertion is rejected
            // outright, not cut short. With maxLen 10, dest "你好" (4) and source "abcdefg" (7) give
            // 11, so nothing is inserted.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int destLen = getCharacterNum(dest.toString());
                int sourceLen = getCharacterNum(source.toString());
                if (destLen + sourceLen > maxLen) {
                    return "";
                }
                // Returning source unchanged accepts the insertion as typed.
                return source;
            }
        };
    }
	
	/**
	 * 获取字符个数(一个中文算两个字符)
	 */
	public static int getCharacterNum(final String content) {
		if (null == content || "".equals(content)) {
			return 0;
		} else {
			// Each character counts once, and each one counted by getChineseNum counts once more,
			// so "a你" gives 2 + 1 = 3.
			return content.length() + getChineseNum(content);
		}
	}
	
	/**
	 * 获取中文字符个数
	 */
	public static int getChineseNum(String content) {
		int num = 0;
		// content must be non-null; getCharacterNum screens out null before it calls here.
		char[] myChar = content.toCharArray();
		for (int i = 0; i < myChar.length; i++) {
			// Casting to byte keeps the low 8 bits and casting back sign-extends them, so only
			// characters 0–127 survive the round trip; any character from 128 up, Chinese or not,
			// is counted.
			if ((char) (byte) myChar[i] != myChar[i]) {
				num++;
			}
		}
		return num;
	}
	
	/**
	 * 时间戳转格式化时间
	 * @param format "yyyy年MM月dd日  HH:mm"
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timestampToString(int time, String format) {
		// A new formatter is built on each call, so no SimpleDateFormat, which is not thread-safe,
		// is shared between callers.
		SimpleDateFormat date = new SimpleDateFormat(format);
		Date mDate = new Date();   
		Long mSeconds = time * 1000L;   
		mDate.setTime(mSeconds);   
		return date.format(mDate);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String nowToString(String format) {
		// Formats the current time with the caller's pattern in the default time zone and locale.
		SimpleDateFormat date = new SimpleDateFormat(format);
		Date mDate = new Date();  
		return date.format(mDate);
	}
	
	/**
	 * 友好的数量展示
	 */
	public static String friendNumberView(int number) {
		String text;
		// Counts up to 100 are shown exactly; larger ones are rounded down to the largest step
		// they exceed and marked with a plus.
		if(number <= 100) {
			text = number + "";
		} else if(number > 1000000){
			text = "1000000+";
		} else {
			// Steps run from largest to smallest and the first one exceeded wins: 250000 gives
			// "100000+", 101 gives "100+", and exactly 100000 gives "10000+" because the test is
			// strict.
			int[] steps = new int[]{1000000, 100000, 10000, 1000, 100};
			int step = 100;
			for (int val : steps) {
				if(number > val) {
					step = val;
					break;
				}
			}
			text = step + "+";
		}
		return text;
	}
	
	/**
	 * Accepts only strings of length 15 or 18 in which the pattern is found: digits, with an
	 * optional X or x as the final character.
	 */
	public static boolean isIdCardNumber(String idCard) {
		boolean res = false;
        if (idCard == null || (idCard.length() != 18 && idCard.length() != 15) ) {
            return res;
        }
        Pattern pattern = Pattern.compile("(\\d{17}[0-9Xx]|\\d{14}[0-9Xx])");
        Matcher matcher = pattern.matcher(idCard);
        if (matcher.find()) {
            res = true;
        }
        return res;
	}
	
	/**
	 * Null or rejected input is returned unchanged. Valid input keeps its first two characters and
	 * the four before the last, and drops the final one: 18 characters become 2 + 11 stars + 4 =
	 * 17, and 15 become 2 + 8 stars + 4 = 14.
	 */
	public static String idCardToDisplayAble(String idCard) {
		if (isIdCardNumber(idCard)) {
			String start = idCard.substring(0, 2);
			String end = idCard.substring(idCard.length() - 5, 
					idCard.length() - 1);
			idCard = start 
					+ (idCard.length() == 15 ? "********" : "***********") 
					+ end;
		}
		return idCard;
	}
}
