// A stand-in for the tele-health server the app uploads to, on loopback only. It takes the POSTs
// TeleHealthService sends (Key=Value lines, AES-128/ECB with zero padding when the x-encryption
// header says so and the server was given the site's 16-character key), keeps each record, and
// answers with the app's upload status codes: 200 stored, 2003 already held (same device, data
// type and time), 4xxx for a body it can't read. A GET lists the records it holds, one a line.
// Run: java -cp target/classes telehealth.TeleHealthServer PORT [KEY]
package telehealth;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum.UploadStatusEnum;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TeleHealthServer {
	private static final String[] REQUIRED = { "GatewayType", "GatewayID", "DeviceType", "DeviceID", "Year", "Month", "Day",
			"Hour", "Minute", "Second", "DataType", "Value1" };
	private static final String[] NUMBERS = { "Year", "Month", "Day", "Hour", "Minute", "Second", "DataType", "Value1" };
	private final HttpServer mServer;
	private final byte[] mKey;
	private final List<String> mRecords = new ArrayList<String>();
	private final Set<String> mRecordKeys = new HashSet<String>();

	public static void main(String[] args) throws IOException {
		TeleHealthServer server = new TeleHealthServer(Integer.parseInt(args[0]),
				args.length > 1 ? args[1].getBytes(StandardCharsets.US_ASCII) : null);
		System.out.println("tele-health server stand-in on http://127.0.0.1:" + server.getPort() + "/");
	}

	/** port 0 picks a free one; key null accepts no encrypted upload */
	public TeleHealthServer(int port, byte[] key) throws IOException {
		mKey = key;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public synchronized List<String> getRecords() {
		return new ArrayList<String>(mRecords);
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		boolean encrypted = "aes-128".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("x-encryption"));
		byte[] answer;
		if ("GET".equals(exchange.getRequestMethod())) {
			StringBuilder list = new StringBuilder();
			for (String record : getRecords()) {
				list.append(record).append('\n');
			}
			answer = list.toString().getBytes(StandardCharsets.US_ASCII);
		} else {
			String code = receive(body, encrypted);
			answer = code.getBytes(StandardCharsets.US_ASCII);
			if (encrypted && mKey != null) {
				answer = cipher(Cipher.ENCRYPT_MODE, Arrays.copyOf(answer, 16));
			}
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private String receive(byte[] body, boolean encrypted) {
		if (encrypted) {
			if (mKey == null || body.length % 16 != 0) {
				return UploadStatusEnum.DecryptionFail.getValue();
			}
			body = cipher(Cipher.DECRYPT_MODE, body);
			int length = body.length;
			while (length > 0 && body[length - 1] == 0) {
				length--;
			}
			body = Arrays.copyOf(body, length);
		}
		String text = new String(body, StandardCharsets.US_ASCII);
		if (text.trim().isEmpty()) {
			return UploadStatusEnum.ParamsEmpty.getValue();
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String line : text.split("\r\n")) {
			int eq = line.indexOf('=');
			if (eq <= 0) {
				return UploadStatusEnum.ParsingContentFail.getValue();
			}
			fields.put(line.substring(0, eq), line.substring(eq + 1));
		}
		for (String key : REQUIRED) {
			if (!fields.containsKey(key) || fields.get(key).isEmpty()) {
				return UploadStatusEnum.NeedParams.getValue();
			}
		}
		try {
			for (String key : NUMBERS) {
				Float.parseFloat(fields.get(key));
			}
		} catch (NumberFormatException e) {
			return UploadStatusEnum.RecordContentFail.getValue();
		}
		boolean knownType = false;
		for (MeasurementType type : MeasurementType.values()) {
			knownType |= String.valueOf(type.getValue()).equals(fields.get("DataType"));
		}
		if (!knownType) {
			return UploadStatusEnum.DataTypeInvaild.getValue();
		}
		StringBuilder recordKey = new StringBuilder();
		for (String key : new String[] { "DeviceID", "DataType", "Year", "Month", "Day", "Hour", "Minute", "Second" }) {
			recordKey.append(fields.get(key)).append('/');
		}
		StringBuilder record = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			record.append(record.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
		}
		synchronized (this) {
			if (!mRecordKeys.add(recordKey.toString())) {
				return UploadStatusEnum.AlreadyExistRecord.getValue();
			}
			mRecords.add(record.toString());
		}
		return UploadStatusEnum.Successful.getValue();
	}

	private byte[] cipher(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(mKey, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
