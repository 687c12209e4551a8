/*
 * Turns contact fields from a Bundle into vCard 3.0 text and draws it as a barcode Bitmap. The
 * constructor calls prepare once; prepare resolves the format name and, for QR_CODE only, builds
 * the text through buildVCard and cleanField. Its result fixes the valid flag for the object's
 * life. toBitmap then reads vcardText, format and size, picks a charset hint and encodes.
 */
package app.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;


public class ContactQrGenerator {
	private String vcardText;
	private final int size;
	private BarcodeFormat format;
	/**
	 * True only when prepare produced non-empty vCard text; otherwise toBitmap returns null.
	 */
	private final boolean valid;
	
	/**
	 * Create an instance that will be used to generate QR code from contact data
	 * @param data the contact data
	 * @param codeType the code type
	 * @param size the QR code size in pixels
	 */
	public ContactQrGenerator(Bundle data, String codeType, int size) {
		vcardText = null;
		format = null;
		this.size = size;
		valid = prepare(data, codeType);
	}
	
	private void buildVCard(Bundle data) {
		if( data != null ) {
			StringBuilder sb = new StringBuilder(200);
			sb.append("BEGIN:VCARD\n");
			sb.append("VERSION:3.0\n");
			String name = cleanField(data.getString("name"));
			if( name != null ) {
				sb.append("FN;CHARSET=UTF-8:");
				sb.append(name);
				sb.append('\n');
			}
			String firstname = cleanField(data.getString("firstname"));
			String lastname = cleanField(data.getString("lastname"));
			// The N line is always written, even when both names are missing; a firstname of "Ann"
			// on its own gives "N;CHARSET=UTF-8:;Ann".
			sb.append("N;CHARSET=UTF-8:");
			sb.append(lastname != null ? lastname : "");
			sb.append(";");
			sb.append(firstname != null ? firstname : "");
			sb.append('\n');
			String phone = cleanField(data.getString("phone"));
			if( phone != null ) {
				sb.append("TEL;WORK:");
				sb.append(phone);
				sb.append('\n');
			}
			String mobile = cleanField(data.getString("secondary_phone"));
			if( mobile != null ) {
				sb.append("TEL;CELL:");
				sb.append(mobile);
				sb.append('\n');
			}
			String email = cleanField(data.getString("email"));
			if( email != null ) {
				sb.append("EMAIL:");
				sb.append(email);
				sb.append('\n');
			}
			String title = cleanField(data.getString("job_title"));
			if( title != null ) {
				sb.append("TITLE;CHARSET=UTF-8:");
				sb.append(title);
				sb.append('\n');
			}
			String company = cleanField(data.getString("company"));
			if( company != null ) {
				sb.append("ORG;CHARSET=UTF-8:");
				sb.append(company);
				sb.append('\n');
			}
			sb.append("END:VCARD");
			if( sb.length() > 0 ) {
				vcardText = sb.toString();
			} else {
				vcardText = null;
			}
		}
	}
	
	private boolean prepare(Bundle data, String codeType) {
		format = null;
		if( codeType != null ) {
			try {
				format = BarcodeFormat.valueOf(codeType);
			} catch(IllegalArgumentException e) {
				// no such barcode format exists
			}
		}
		// A null or unknown type name falls back to QR_CODE. Any other valid format, such as
		// EAN_13, skips buildVCard, so vcardText stays null and the instance is invalid.
		if( format == null || format == BarcodeFormat.QR_CODE ) {
			format = BarcodeFormat.QR_CODE;
			buildVCard(data);
		}
		return vcardText != null && vcardText.length() > 0;
	}
	
	/**
	 * For example, "Zoë" stays at or below 0xFF and gets no hint, while a name containing 'Ł'
	 * (0x141) returns UTF-8.
	 */
	private String chooseCharset(CharSequence s) {
		for(int i = 0; i < s.length(); i++) {
			// contains character with code point > 255
			if( s.charAt(i) > 0xFF ) {
				return "UTF-8";
			}
		}
		// no charset hint, the writer's default is used
		return null;
	}
	
	/**
	 * Trims the input and maps a blank result to null, so " Bob " becomes "Bob" and "  " is
	 * treated as absent.
	 */
	private String cleanField(String value) {
		String result = null;
		if( value != null ) {
			result = value.trim();
			if( result.length() == 0 ) {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Creates a Bitmap with the barcode image
	 * @return the Bitmap or null if there is no data
	 * @throws WriterException if encoding fails
	 */
	public Bitmap toBitmap() throws WriterException {
		if( !valid ) {
			return null;
		}
		String charset = chooseCharset(vcardText);
		Hashtable<EncodeHintType, String> hints = null;
		if( charset != null ) {
			hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, charset);
		}
		BitMatrix matrix = new MultiFormatWriter().encode(vcardText, format, size, size, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// Every pixel is drawn; the quiet zone comes from the writer's own margin.
		int pixels[] = new int[width * height];
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// offset moves forward one row for each y, so offset + x indexes the pixels row by row.
		for(int y = 0, offset = 0; y < height; y++, offset += width) {
			for(int x = 0; x < width; x++) {
				int color;
				if( matrix.get(x, y) ) {
					color = Color.BLACK;
				}
				else {
					color = Color.WHITE;
				}
				pixels[offset + x] = color;
			}
		}
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmp;
	}
}
