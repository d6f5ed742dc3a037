/*
 * Part of the stand-in for the business-card recognition server (see ApiServer): reads the text of a card
 * picture with Debian's tesseract-ocr (chi_sim + eng) and builds the vCard 3.0 that the app's
 * NameCardResponseHandler parses and NameCardScanRes reads (FN, TEL..., EMAIL, ORG, TITLE, ADR with its LABEL).
 * System properties: server.tesseract (the command, default "tesseract"), server.ocrLang (default chi_sim+eng).
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CardReader {

	static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	static final Pattern NUMBER = Pattern.compile("\\+?\\(?\\d[\\d\\s()\\-]{5,}\\d");
	static final Pattern FAX = Pattern.compile("(?i)传真|fax|\\bF\\s*[:：]");
	static final Pattern LABEL = Pattern.compile("(?i)^(?:姓名|名字|电话|手机|移动电话|座机|电邮|邮箱|地址|公司|职位|职务|"
			+ "tel|mob(?:ile)?|phone|cell|e-?mail|add(?:ress)?|addr|title|m|t|e|a)\\s*[:：.]\\s*");
	static final Pattern ADDRESS_LABEL = Pattern.compile("(?i)^(?:地址|住址|add(?:ress)?|addr|a)\\s*[:：.]");
	static final Pattern ADDRESS_MARK = Pattern.compile("[省市区县路街道号楼室弄巷座层]");
	static final Pattern ADDRESS_EN = Pattern.compile("(?i)\\b(?:road|rd\\.|street|st\\.|avenue|ave\\.|district|floor|room|building|suite)\\b");
	static final Pattern ORG = Pattern.compile("(?i)公司|集团|银行|有限|股份|事务所|研究院|保险|人寿|财险|工作室"
			+ "|\\bcompany\\b|\\bco\\.|\\bltd\\b|\\blimited\\b|\\binc\\b|\\bcorp|\\bgroup\\b|\\bbank\\b|\\bllc\\b|\\binsurance\\b");
	static final Pattern TITLE = Pattern.compile("(?i)总经理|副总|经理|总监|主管|主任|顾问|专员|总裁|董事|代表|助理|工程师|合伙人"
			+ "|代理人|规划师|理财师|组长|部长|\\bceo\\b|\\bcto\\b|\\bcfo\\b|\\bcoo\\b|\\bmanager\\b|\\bdirector\\b|\\bconsultant\\b"
			+ "|\\bagent\\b|\\bengineer\\b|\\bpresident\\b|\\bsupervisor\\b|\\bofficer\\b|\\bspecialist\\b|\\badvisor\\b|\\bplanner\\b");
	static final Pattern NAME_HAN = Pattern.compile("[\\p{IsHan}·]{2,5}");
	static final Pattern NAME_LATIN = Pattern.compile("[A-Z][a-zA-Z'-]+(?: [A-Z][a-zA-Z'-]+){1,2}");

	private CardReader() {
	}

	/** Runs tesseract on the picture and answers the text it reads. */
	public static String ocr(byte[] image, String fileName) throws IOException {
		String ext = ".jpg";
		if (fileName != null && fileName.matches(".*\\.[A-Za-z0-9]{1,5}")) ext = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
		Path dir = Files.createTempDirectory("card");
		Path img = dir.resolve("card" + ext), err = dir.resolve("stderr.txt");
		try {
			Files.write(img, image);
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("server.tesseract", "tesseract"), img.toString(),
					"stdout", "-l", System.getProperty("server.ocrLang", "chi_sim+eng"));
			pb.redirectError(err.toFile());
			Process p = pb.start();
			byte[] out;
			try (InputStream in = p.getInputStream()) {
				out = ApiServer.readAll(in);
			}
			if (!p.waitFor(120, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				throw new IOException("tesseract timed out");
			}
			if (p.exitValue() != 0)
				throw new IOException("tesseract exit " + p.exitValue() + ": " + new String(Files.readAllBytes(err), StandardCharsets.UTF_8).trim());
			return new String(out, StandardCharsets.UTF_8);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		} finally {
			Files.deleteIfExists(img);
			Files.deleteIfExists(err);
			Files.deleteIfExists(dir);
		}
	}

	/** Joins the characters tesseract separates with spaces in Chinese text and collapses the other blanks. */
	static String squeeze(String line) {
		String s = line.replace('\u3000', ' ').replaceAll("[\\s\\u00a0]+", " ").trim();
		return s.replaceAll("(?<=[\\p{IsHan}])\\s+(?=[\\p{IsHan}])", "");
	}

	/**
	 * The vCard built from the lines read: each e-mail, each phone number (not fax) as TEL, the first address line as
	 * ADR with its LABEL, the first company line as ORG, the first job-title line as TITLE and the first name-like line
	 * as FN/N. Empty text when nothing usable was read (the app then shows its "识别失败" message).
	 */
	public static String toVCard(String text) {
		String name = null, org = null, title = null, address = null;
		List<String> phones = new ArrayList<>(), emails = new ArrayList<>();
		for (String raw : text.split("\r?\n")) {
			String line = squeeze(raw);
			if (line.length() < 2) continue;
			boolean used = false;
			Matcher m = EMAIL.matcher(line);
			while (m.find()) {
				if (!emails.contains(m.group())) emails.add(m.group());
				used = true;
			}
			String rest = EMAIL.matcher(line).replaceAll(" ");
			Matcher fax = FAX.matcher(rest);
			String phonePart = fax.find() ? rest.substring(0, fax.start()) : rest;
			if (fax.find(0)) used = true;
			m = NUMBER.matcher(phonePart);
			while (m.find()) {
				String digits = m.group().replaceAll("\\D", "");
				if (digits.length() < 7 || digits.length() > 13) continue;
				String phone = digits.matches("(86)?1[3-9]\\d{9}") ? digits.substring(digits.length() - 11)
						: m.group().trim().replaceAll("\\s+", "-").replaceAll("-{2,}", "-");
				if (!phones.contains(phone)) phones.add(phone);
				used = true;
			}
			if (used) continue;
			String plain = LABEL.matcher(line).replaceFirst("").trim();
			if (plain.isEmpty()) continue;
			if (ADDRESS_LABEL.matcher(line).find() || isAddress(plain)) {
				if (address == null) address = plain;
			} else if (ORG.matcher(plain).find()) {
				if (org == null) org = plain;
			} else if (TITLE.matcher(plain).find()) {
				if (title == null) title = plain;
			} else if (name == null) {
				String bare = plain.replaceAll("^[\\p{Punct}|]+|[\\p{Punct}|]+$", "").trim();
				if (NAME_HAN.matcher(bare).matches() || (bare.length() <= 30 && NAME_LATIN.matcher(bare).matches())) name = bare;
			}
		}
		if (name == null && org == null && title == null && address == null && phones.isEmpty() && emails.isEmpty()) return "";
		StringBuilder v = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		String family = "", given = "";
		if (name != null) {
			if (name.matches("[\\p{IsHan}·]+")) {
				family = name.substring(0, 1);
				given = name.substring(1);
			} else {
				int sp = name.lastIndexOf(' ');
				family = name.substring(sp + 1);
				given = name.substring(0, sp);
			}
		}
		v.append("N:").append(esc(family)).append(';').append(esc(given)).append(";;;\r\n");
		v.append("FN:").append(esc(name == null ? "" : name)).append("\r\n");
		for (String p : phones)
			v.append(p.matches("1[3-9]\\d{9}") ? "TEL;TYPE=CELL:" : "TEL;TYPE=WORK,VOICE:").append(esc(p)).append("\r\n");
		for (String e : emails) v.append("EMAIL;TYPE=INTERNET:").append(esc(e)).append("\r\n");
		if (org != null) v.append("ORG:").append(esc(org)).append("\r\n");
		if (title != null) v.append("TITLE:").append(esc(title)).append("\r\n");
		if (address != null) {
			v.append("ADR;TYPE=WORK:;;").append(esc(address)).append(";;;;\r\n");
			v.append("LABEL;TYPE=WORK:").append(esc(address)).append("\r\n");
		}
		return v.append("END:VCARD\r\n").toString();
	}

	static boolean isAddress(String s) {
		if (ADDRESS_EN.matcher(s).find() && s.matches(".*\\d.*")) return true;
		int marks = 0;
		Matcher m = ADDRESS_MARK.matcher(s);
		while (m.find()) marks++;
		return marks >= 2 && s.length() >= 6 && !ORG.matcher(s).find();
	}

	static String esc(String s) {
		return s.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
	}
}
