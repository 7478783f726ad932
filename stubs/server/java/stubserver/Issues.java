/*
 * Part of the stand-in backend (see BackendServer): the issues of its data file as the app gets
 * them: their JSON, hashes, covers drawn as PNG, and PDF files made with PDFBox from the pages'
 * text, with an outline for the index and the user password the app derives for the issue.
 */
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issues {
	private final JSONObject data;
	/** sku + version -> PDF bytes, made once so that download_size stays exact. */
	private final Map<String, byte[]> pdfs = new ConcurrentHashMap<String, byte[]>();

	Issues(JSONObject data) {
		this.data = data;
	}

	public JSONObject product(String code) throws JSONException {
		JSONArray products = data.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getString("prod_code").equals(code)) return products.getJSONObject(i);
		}
		return null;
	}

	public String productOf(String sku) throws JSONException {
		JSONArray products = data.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONArray issues = products.getJSONObject(i).getJSONArray("issues");
			for (int j = 0; j < issues.length(); j++) {
				if (issues.getJSONObject(j).getString("sku").equals(sku)) return products.getJSONObject(i).getString("prod_code");
			}
		}
		return null;
	}

	public JSONObject find(String sku) throws JSONException {
		JSONArray products = data.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONArray issues = products.getJSONObject(i).getJSONArray("issues");
			for (int j = 0; j < issues.length(); j++) {
				if (issues.getJSONObject(j).getString("sku").equals(sku)) return issues.getJSONObject(j);
			}
		}
		return null;
	}

	/** A new version of the issue: its hash changes and its PDF is made again. */
	public void newVersion(String sku) throws JSONException {
		JSONObject issue = find(sku);
		issue.put("version", issue.optInt("version", 1) + 1);
	}

	public String hash(JSONObject issue) throws JSONException {
		return md5(issue.getString("sku") + ":" + issue.optInt("version", 1));
	}

	/** The issue as the issues call describes it; only_shop issues carry their signature. */
	JSONObject describe(JSONObject product, JSONObject issue, int index, String device) throws JSONException {
		String sku = issue.getString("sku");
		JSONObject json = new JSONObject()
				.put("cover_url", "cover/prod/" + product.getString("prod_code") + "/issue/" + sku)
				.put("download_url", "pdf/sku/" + sku)
				.put("download_filename", sku + ".pdf")
				.put("download_size", pdfSize(issue))
				.put("issue_title", issue.getString("title"))
				.put("issue_number", issue.getString("number"))
				.put("issue_year", issue.getString("year"))
				.put("issue_title_suffix", issue.optString("suffix"))
				.put("category", product.optString("category"))
				.put("issue_timestamp", issue.getLong("timestamp"))
				.put("order_indx", index)
				.put("sku", sku)
				.put("issue_hash", hash(issue))
				.put("only_shop", issue.optInt("only_shop"))
				.put("sample_pages", issue.optInt("sample_pages"));
		return issue.optInt("only_shop") == 1 ? signature(issue, device, json) : json;
	}

	/**
	 * The only_shop issue's PDF password, encrypted with JNCryptor under signature_end followed by
	 * the device id, the key the app rebuilds (Common.getOnlyShopPassword).
	 */
	JSONObject signature(JSONObject issue, String device, JSONObject json) throws JSONException {
		long end = System.currentTimeMillis() + 24L * 3600 * 1000;
		try {
			byte[] encrypted = new AES256JNCryptor().encryptData(password(issue).getBytes(StandardCharsets.UTF_8), (end + device).toCharArray());
			return json.put("signature", Base64.getEncoder().encodeToString(encrypted)).put("signature_end", end);
		} catch (Exception e) {
			throw new JSONException("signature: " + e);
		}
	}

	/** The user password of the issue's PDF: the one the app derives from the sku, or the shop one. */
	String password(JSONObject issue) throws JSONException {
		String sku = issue.getString("sku");
		if (issue.optInt("only_shop") == 1) return md5("shop:" + sku);
		if (sku.length() % 2 != 0) sku = sku.substring(0, sku.length() - 1);
		return md5(sku.substring(0, sku.length() / 2) + data.getString("app_id") + sku.substring(sku.length() - sku.length() / 2));
	}

	public int pdfSize(JSONObject issue) throws JSONException {
		return pdf(issue).length;
	}

	public byte[] pdf(String sku) throws JSONException {
		JSONObject issue = find(sku);
		return issue == null ? null : pdf(issue);
	}

	byte[] pdf(JSONObject issue) throws JSONException {
		String key = issue.getString("sku") + ":" + issue.optInt("version", 1);
		byte[] pdf = pdfs.get(key);
		if (pdf == null) {
			pdf = makePdf(issue);
			pdfs.put(key, pdf);
		}
		return pdf;
	}

	private byte[] makePdf(JSONObject issue) throws JSONException {
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			JSONArray pages = issue.getJSONArray("pages");
			for (int i = 0; i < pages.length(); i++) {
				JSONObject content = pages.getJSONObject(i);
				PDPage page = new PDPage(new PDRectangle(420, 595));
				doc.addPage(page);
				try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
					text.beginText();
					text.setFont(PDType1Font.HELVETICA_BOLD, 20);
					text.newLineAtOffset(40, 540);
					text.showText(content.getString("title"));
					text.setFont(PDType1Font.HELVETICA, 12);
					text.setLeading(16);
					text.newLineAtOffset(0, -32);
					StringBuilder line = new StringBuilder();
					for (String word : content.getString("text").split(" ")) {
						if (line.length() + word.length() > 55) {
							text.showText(line.toString().trim());
							text.newLine();
							line.setLength(0);
						}
						line.append(word).append(' ');
					}
					text.showText(line.toString().trim());
					text.newLineAtOffset(0, -480);
					text.showText(issue.getString("title") + " - " + (i + 1) + "/" + pages.length());
					text.endText();
				}
				PDPageFitDestination destination = new PDPageFitDestination();
				destination.setPage(page);
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle(content.getString("title"));
				item.setDestination(destination);
				outline.addLast(item);
			}
			int padding = issue.optInt("padding_kb") * 1024;
			if (padding > 0) {
				// a large issue: incompressible bytes in a stream nothing draws
				PDStream stream = new PDStream(doc);
				try (OutputStream out = stream.createOutputStream()) {
					long seed = 42;
					for (int i = 0; i < padding; i++) {
						seed = seed * 6364136223846793005L + 1442695040888963407L;
						out.write((int) (seed >>> 56));
					}
				}
				doc.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("Padding"), stream);
			}
			StandardProtectionPolicy policy = new StandardProtectionPolicy(md5("owner:" + issue.getString("sku")), password(issue), new AccessPermission());
			policy.setEncryptionKeyLength(128);
			doc.protect(policy);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new JSONException("pdf: " + e);
		}
	}

	/** A cover: the product's colour with its title and the issue's number. */
	byte[] cover(String code, String sku, int width, int height) throws JSONException, IOException {
		JSONObject product = product(code);
		JSONObject issue = find(sku);
		BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(product.optString("color", "#607D8B")));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, width / 9)));
		g.drawString(product.getString("prod_title"), width / 12, height / 4);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, width / 12)));
		g.drawString("N. " + issue.getString("number") + " - " + issue.getString("year"), width / 12, height / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** MD5 in 32 hex digits, as the app writes it (Common.md5). */
	static String md5(String input) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
