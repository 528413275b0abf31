// The scale itself, for the scale library's stand-in: its name, address, mode (classic, ble or knv,
// the "KNV V125" BLE scale), model, serial number and stored measurements, read from a text file a
// person writes: the file named by the system property pclink.scale.file, else
// stubs/scale-sample.txt (see that file for the format). Appending a measurement is stepping on
// the scale. Each measurement becomes a WeightScaleRecord whose raw frames are laid out the way
// the app's home and diary screens parse them.
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScaleFile {
	public static final String FILE_PROPERTY = "pclink.scale.file";
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

	public String name = "";
	public String address = "";
	public String mode = "classic";
	public String model = "";
	public String serial = "";
	/** newest first */
	public final List<WeightScaleRecord> records = new ArrayList<WeightScaleRecord>();

	public static String path() {
		return System.getProperty(FILE_PROPERTY, "stubs/scale-sample.txt");
	}

	public static ScaleFile read() {
		return read(path());
	}

	public static ScaleFile read(String path) {
		ScaleFile scale = new ScaleFile();
		try {
			for (String line : Files.readAllLines(Paths.get(path))) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				} else if (eq > 0) {
					scale.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				} else {
					scale.records.add(scale.measurement(line.split(",")));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		scale.records.sort((a, b) -> b.getMeasureTime().compareTo(a.getMeasureTime()));
		return scale;
	}

	private void set(String key, String value) {
		switch (key) {
		case "name": name = value; break;
		case "address": address = value; break;
		case "mode": mode = value; break;
		case "model": model = value; break;
		case "serial": serial = value; break;
		default: throw new IllegalArgumentException("unknown scale key " + key);
		}
	}

	public boolean isBle() {
		return !"classic".equals(mode);
	}

	public boolean isKnv() {
		return "knv".equals(mode);
	}

	public long newestTime() {
		return records.isEmpty() ? 0 : records.get(0).getMeasureTime().getTime();
	}

	// time, weight kg, body fat, BMI, user no, gender (0 female), height cm, age, BMR kcal, water %,
	// muscle %, bone kg
	private WeightScaleRecord measurement(String[] f) {
		Date time;
		try {
			time = new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(f[0].trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("measurement time: " + f[0], e);
		}
		float weight = num(f[1]), bf = num(f[2]), bmi = num(f[3]);
		int user = (int) num(f[4]), gender = (int) num(f[5]), height = (int) num(f[6]), age = (int) num(f[7]);
		int bmr = (int) num(f[8]), water = tenths(f[9]), muscle = tenths(f[10]), bone = tenths(f[11]);
		List<int[]> frames;
		if (isKnv()) {
			// profile frame (user index from 0) and body frame; the app joins them whole
			frames = Arrays.asList(new int[] { user - 1, gender, age, height },
					new int[] { hi(tenths(f[1])), lo(tenths(f[1])), hi(tenths(f[3])), lo(tenths(f[3])), hi(bmr), lo(bmr),
							hi(water), lo(water), hi(muscle), lo(muscle), bone });
		} else {
			// one frame: 2 header values, 29 payload values, checksum and end mark
			Calendar c = Calendar.getInstance();
			c.setTime(time);
			int[] p = { c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE), 0, 0, user, gender, height, hi(tenths(f[1])), lo(tenths(f[1])), age,
					hi(tenths(f[2])), lo(tenths(f[2])), hi(tenths(f[3])), lo(tenths(f[3])), 0, 0, 0, hi(bmr), lo(bmr), 0, 0,
					hi(muscle), lo(muscle), bone, hi(water), lo(water) };
			int[] frame = new int[p.length + 4];
			frame[0] = 0x02;
			frame[1] = 0x5A;
			int sum = 0;
			for (int i = 0; i < p.length; i++) {
				frame[i + 2] = p[i];
				sum += p[i];
			}
			frame[p.length + 2] = sum & 0xFF;
			frame[p.length + 3] = 0x03;
			frames = Arrays.asList(new int[][] { frame });
		}
		return new WeightScaleRecord(frames, time, weight, bf, bmi, isKnv());
	}

	private static float num(String s) {
		return Float.parseFloat(s.trim());
	}

	private static int tenths(String s) {
		return Math.round(num(s) * 10);
	}

	private static int hi(int v) {
		return (v >> 8) & 0xFF;
	}

	private static int lo(int v) {
		return v & 0xFF;
	}
}
