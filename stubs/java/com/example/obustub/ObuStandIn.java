/*
 * This is a test-scope stand-in for the OBU device, not the device's firmware. It plays the OBU
 * inside Robolectric, speaking the link as the SDK's JxProtocol, ProtoBufProtocol and BleApi speak
 * it: it advertises to the app's LE scan callbacks, serves the FEE7 GATT service, speaks the
 * protobuf frames (auth, init, data) and the JX frames, and answers device commands itself; card
 * APDUs go to ObuCard, ESAM APDUs to ObuEsam.
 * Every answer is made on the stand-in's own worker thread, never on the app's writing thread.
 */
package com.example.obustub;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.google.protobuf.ByteString;
import com.protobufBle.protobuf.BleProbuf;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ObuStandIn {
	static final UUID SERVICE = uuid("FEE7"), WRITE = uuid("FEC7"), INDICATE = uuid("FEC8"), CCC = uuid("2902");
	static final Charset GBK = Charset.forName("GBK"), ASCII = Charset.forName("US-ASCII");
	static final SecureRandom RANDOM = new SecureRandom();

	public final String name, address;
	public final int rssi;
	public final BluetoothDevice device;

	// Device state (manufacturer commands, LED)
	public volatile String sn = "4401190000000001";
	public volatile String version = "V1.0.0-2401";
	public volatile String seId = "5345000000000001";
	public volatile int battery = 80, tamper = 0;
	public volatile int ledNo = -1, ledAction = -1, ledCount = -1;
	public volatile byte[] bleKey = fill(16, 0xFF);
	/** 0 or 1: the ESAM that module 2 (and ESAM reset) addresses; module 8 (SE) is always esams[1]. */
	public volatile int selectedEsam = 0;
	public final ObuCard card = new ObuCard();
	public final ObuEsam[] esams = { new ObuEsam(this), new ObuEsam(this) };

	// What happened to the link
	public volatile boolean poweredDown, droppedByApp, ready;
	public volatile int powerDowns, appDrops;

	private volatile boolean running, linkUp, dropping;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback app;
	private BluetoothGattCharacteristic fec8;
	private ScheduledExecutorService worker;
	private Thread advertiser;
	private final ByteArrayOutputStream rx = new ByteArrayOutputStream(), jx = new ByteArrayOutputStream();
	private final List<byte[]> held = new ArrayList<>();
	private int seq;

	public ObuStandIn(String name, String address, int rssi) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
	}

	public ObuEsam esam() {
		return esams[selectedEsam];
	}

	public boolean isLinked() {
		return linkUp;
	}

	/** In range: advertises every ~100 ms to every LE scan callback of the default adapter. */
	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		worker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "obu-" + name));
		advertiser = daemon(this::advertise, "obu-adv-" + name);
		advertiser.start();
	}

	/** Out of range: ends the threads and drops any link. */
	public synchronized void stop() {
		running = false;
		if (advertiser != null) {
			advertiser.interrupt();
		}
		if (worker != null) {
			try {
				worker.submit(() -> drop(false)).get(2, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			worker.shutdownNow();
			worker = null;
		}
	}

	/** Sends the unsolicited single JX frame 33 80 02 B4 vv bcc (held back while a request arrives). */
	public void broadcast(int value) {
		post(() -> {
			byte[] f = jxFrame(0x80, new byte[] { (byte) 0xB4, (byte) value }, 0, 2);
			if (jx.size() > 0) {
				held.add(f);
			} else {
				sendFrame(f);
			}
		});
	}

	private static Thread daemon(Runnable r, String n) {
		Thread t = new Thread(r, n);
		t.setDaemon(true);
		return t;
	}

	private void post(Runnable r) {
		post(r, 0);
	}

	private void post(Runnable r, long delayMs) {
		ScheduledExecutorService w = worker;
		if (w == null || w.isShutdown()) {
			return;
		}
		w.schedule(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private void advertise() {
		byte[] n = name.getBytes(ASCII);
		byte[] record = cat(new byte[] { 2, 1, 6, (byte) (n.length + 1), 9 }, n, new byte[] { 3, 3, (byte) 0xE7, (byte) 0xFE });
		while (running) {
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); // null: the test took Bluetooth away
				for (BluetoothAdapter.LeScanCallback cb : adapter == null ? new ArrayList<BluetoothAdapter.LeScanCallback>()
						: new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
					cb.onLeScan(device, rssi, record);
				}
			} catch (ConcurrentModificationException e) {
				continue; // the app started or stopped a scan meanwhile
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// ---- GATT link ----

	private void onNewGatt(BluetoothGatt g) {
		if (!running) {
			return; // out of range: the connection never comes up
		}
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(INDICATE, PROPERTY_INDICATE | PROPERTY_NOTIFY, 0);
		indicate.addDescriptor(new BluetoothGattDescriptor(CCC, PERMISSION_READ | PERMISSION_WRITE));
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE));
		service.addCharacteristic(indicate);
		ShadowBluetoothGatt shadow = shadowOf(g);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(indicate);
		BluetoothGattCallback appCallback = shadow.getGattCallback();
		shadow.setGattCallback(new Tap(appCallback));
		post(() -> {
			gatt = g; // a link the app closed without disconnecting is simply replaced
			app = appCallback;
			fec8 = indicate;
			rx.reset();
			jx.reset();
			held.clear();
			seq = 0;
			ready = false;
			linkUp = true;
			shadow.notifyConnection(address);
		}, 50);
	}

	/** Drops the link from the device's side (power-down or out of range). */
	private void drop(boolean powerDown) {
		BluetoothGatt g = gatt;
		if (g != null && linkUp) {
			dropping = true;
			try {
				shadowOf(g).notifyDisconnection(address);
			} finally {
				dropping = false;
			}
		}
		linkUp = false;
		if (powerDown) {
			poweredDown = true;
			powerDowns++;
		}
	}

	/** Sends one protobuf frame as 20-byte indications through the app's own callback. */
	private void sendProto(int cmd, byte[] body) {
		int n = 8 + body.length, s = seq++;
		byte[] f = cat(new byte[] { (byte) 0xFE, 1, (byte) (n >> 8), (byte) n, (byte) (cmd >> 8), (byte) cmd,
				(byte) (s >> 8), (byte) s }, body);
		for (int i = 0; i < n && linkUp; i += 20) {
			fec8.setValue(Arrays.copyOfRange(f, i, Math.min(n, i + 20)));
			app.onCharacteristicChanged(gatt, fec8);
		}
	}

	private void sendFrame(byte[] jxFrame) {
		sendProto(10002, BleProbuf.SendDataRequest.newBuilder().setData(ByteString.copyFrom(jxFrame))
				.setType(BleProbuf.EmDeviceDataType.EDDT_manufatureSvr).build().toByteArray());
	}

	/** One 20-byte piece the app wrote: reassembles 0xFE frames by their head length. */
	private void onPiece(BluetoothGatt g, byte[] piece) throws Exception {
		if (g != gatt || !linkUp || (rx.size() == 0 && piece[0] != (byte) 0xFE)) {
			return;
		}
		rx.write(piece);
		byte[] b = rx.toByteArray();
		if (b.length < 8) {
			return;
		}
		int n = u16(b, 2);
		if (n < 8 || b.length >= n) {
			rx.reset();
		}
		if (n < 8 || b.length < n) {
			return;
		}
		byte[] body = Arrays.copyOfRange(b, 8, n);
		switch (u16(b, 4)) {
		case 20001:
			BleProbuf.AuthResponse.parseFrom(body);
			sendProto(10003, BleProbuf.InitRequest.getDefaultInstance().toByteArray());
			break;
		case 20003:
			BleProbuf.InitResponse.parseFrom(body);
			ready = true;
			break;
		case 30001:
			onJxFrame(BleProbuf.RecvDataPush.parseFrom(body).getData().toByteArray());
			break;
		default:
		}
	}

	// ---- JX layer ----

	private void onJxFrame(byte[] f) {
		int len = f.length < 4 ? -1 : f[2] & 0xFF;
		if (len < 0 || f[0] != 0x33 || f.length < len + 4 || bcc(f, 3 + len) != f[3 + len]) {
			jx.reset(); // broken frame: the request is lost, the app times out and resends
			return;
		}
		if ((f[1] & 0x80) != 0) {
			jx.reset();
		} else if (jx.size() == 0) {
			return; // a following frame without its first frame
		}
		jx.write(f, 3, len);
		if ((f[1] & 0x7F) != 0) {
			return; // more frames of this request to come: send nothing meanwhile
		}
		byte[] request = jx.toByteArray();
		jx.reset();
		byte[] reply = handle(request);
		int count = Math.max(1, (reply.length + 94) / 95);
		for (int i = 0; i < count; i++) {
			int off = i * 95;
			sendFrame(jxFrame((count - 1 - i) | (i == 0 ? 0x80 : 0), reply, off, Math.min(95, reply.length - off)));
		}
		for (byte[] h : held) {
			sendFrame(h);
		}
		held.clear();
	}

	public static byte[] jxFrame(int idx, byte[] payload, int off, int len) {
		byte[] f = new byte[len + 4];
		f[0] = 0x33;
		f[1] = (byte) idx;
		f[2] = (byte) len;
		System.arraycopy(payload, off, f, 3, len);
		f[3 + len] = bcc(f, 3 + len);
		return f;
	}

	static byte bcc(byte[] f, int end) {
		byte x = 0;
		for (int i = 1; i < end; i++) {
			x ^= f[i];
		}
		return x;
	}

	/** One whole JX request payload -> the reply payload. */
	byte[] handle(byte[] q) {
		switch (q[0] & 0xFF) {
		case 0xC0: // B0 00, 30 zero bytes, 11-byte version
			byte[] r = new byte[43], v = version.getBytes(ASCII);
			r[0] = (byte) 0xB0;
			System.arraycopy(v, 0, r, 32, Math.min(11, v.length));
			return r;
		case 0xCD: // BD 00, then the device powers down
			BluetoothGatt g = gatt;
			post(() -> {
				if (g == gatt) {
					drop(true);
				}
			}, 20);
			return new byte[] { (byte) 0xBD, 0 };
		case 0xC2:
			return module(q);
		case 0xC5:
			return manufacturer(q);
		default:
			return new byte[] { (byte) (q[0] - 0x10), 1 };
		}
	}

	/** C2 ch lenLo lenHi TLV: module 1 card, 2 ESAM, 8 SE (raw APDU); 3 LED. */
	private byte[] module(byte[] q) {
		int ch = q[1] & 0xFF, m = ch & 0x0F;
		byte[] t = Arrays.copyOfRange(q, 4, Math.min(q.length, 4 + (q[2] & 0xFF) + ((q[3] & 0xFF) << 8)));
		if (m == 3) {
			return new byte[] { (byte) 0xB2, 0, (byte) ch, 5, 0, (byte) 0x80, 3, 1, 1, (byte) (led(t) ? 0 : 1) };
		}
		byte[] r = m == 1 ? (card.present ? card.apdu(t) : null) : m == 2 ? esam().apdu(t) : m == 8 ? esams[1].apdu(t) : null;
		if (r == null) {
			return new byte[] { (byte) 0xB2, 1, (byte) ch, 0, 0 };
		}
		return cat(new byte[] { (byte) 0xB2, 0, (byte) ch, (byte) r.length, (byte) (r.length >> 8) }, r);
	}

	/** LED TLV 80 L 01 01 ledNo 02 01 action [03 01 count]. */
	private boolean led(byte[] t) {
		byte[][] v = tags(t, 2, t.length);
		if (t.length < 2 || t[0] != (byte) 0x80 || v[1] == null) {
			return false;
		}
		if (v[2] != null) {
			ledNo = v[1][0] & 0xFF;
			ledAction = v[2][0] & 0xFF;
			ledCount = v[3] == null ? 0 : v[3][0] & 0xFF;
		}
		return true;
	}

	/** Tag-length-value items (tags 1..5) from off to end. */
	static byte[][] tags(byte[] t, int off, int end) {
		byte[][] v = new byte[6][];
		for (int i = off; i + 1 < end; i += 2 + (t[i + 1] & 0xFF)) {
			int tag = t[i] & 0xFF;
			if (tag < v.length && i + 2 + (t[i + 1] & 0xFF) <= end) {
				v[tag] = Arrays.copyOfRange(t, i + 2, i + 2 + (t[i + 1] & 0xFF));
			}
		}
		return v;
	}

	/** C5 lenLo lenHi 80 L 01 01 attr [02 vlen value] [03 vlen value]. */
	private byte[] manufacturer(byte[] q) {
		int attr = q.length > 7 ? q[7] & 0xFF : 0;
		byte[][] v = tags(q, 8, Math.min(q.length, 5 + (q.length > 4 ? q[4] & 0xFF : 0)));
		byte[] val = null, none = new byte[0];
		try { // a missing or malformed value makes the command fail
			switch (attr) {
			case 2 -> val = sn.getBytes(ASCII);
			case 3 -> val = new byte[] { (byte) battery };
			case 4 -> val = seId.getBytes(ASCII);
			case 5 -> val = v[2].length > 0 ? none : null;
			case 6 -> val = v[3][0] == 1 ? (card.present ? card.reset() : null)
					: v[3][0] == 2 ? esam().reset() : v[3][0] == 3 ? esams[1].reset() : null;
			case 7 -> val = new byte[] { (byte) tamper };
			case 8 -> val = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5")
					.digest(cat(v[2], sn.getBytes(ASCII))))).getBytes(ASCII);
			case 9 -> val = v[2].length == 16 ? none : null;
			case 10 -> val = Arrays.equals(v[3], Arrays.copyOf(des3(bleKey, pad8(v[2])), 8)) ? none : null;
			case 11 -> val = Arrays.copyOf(des3(bleKey, pad8(v[2])), 8);
			case 12 -> val = v[2][0] == 0 || v[2][0] == 1 ? none : null;
			default -> val = null;
			}
		} catch (Exception e) {
			val = null;
		}
		if (val == none) { // the writes
			if (attr == 5) {
				sn = new String(v[2], ASCII);
			} else if (attr == 9) {
				bleKey = v[2];
			} else if (attr == 12) {
				selectedEsam = v[2][0];
			}
		}
		int st = val == null ? 1 : 0;
		val = val == null ? new byte[0] : val;
		int tlen = 4 + val.length;
		return cat(new byte[] { (byte) 0xB5, (byte) st, (byte) tlen, (byte) (tlen >> 8), (byte) 0x80,
				(byte) (2 + val.length), (byte) attr, (byte) val.length }, val);
	}

	/** Forwards every call to the app's callback and lets the stand-in see writes and state changes. */
	private class Tap extends BluetoothGattCallback {
		final BluetoothGattCallback a;

		Tap(BluetoothGattCallback a) {
			this.a = a;
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] v = c.getValue();
			if (v != null && v.length > 0 && WRITE.equals(c.getUuid())) {
				byte[] piece = v.clone();
				post(() -> {
					try {
						onPiece(g, piece);
					} catch (Exception e) {
						rx.reset();
						e.printStackTrace();
					}
				});
			}
			a.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			byte[] v = d.getValue();
			if (CCC.equals(d.getUuid()) && v != null && v.length > 0 && (v[0] & 3) != 0) {
				post(() -> {
					if (g == gatt && linkUp) {
						sendProto(10001, BleProbuf.AuthRequest.getDefaultInstance().toByteArray());
					}
				}, 20);
			}
			a.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED && !dropping && g == gatt && linkUp) {
				linkUp = false;
				droppedByApp = true;
				appDrops++;
			}
			a.onConnectionStateChange(g, status, newState);
		}

		@Override public void onServicesDiscovered(BluetoothGatt g, int s) { a.onServicesDiscovered(g, s); }
	}

	// ---- helpers shared with ObuCard and ObuEsam ----

	static UUID uuid(String short16) {
		return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
	}

	static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
	}

	static byte[] fill(int n, int value) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) value);
		return b;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static byte[] rnd(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	static byte[] be(long value, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (value >> (8 * (n - 1 - i)));
		}
		return b;
	}

	/** Text in a fixed-size field, zero padded (or cut). */
	static byte[] text(String s, int n, Charset cs) {
		return Arrays.copyOf(s.getBytes(cs), n);
	}

	/** APDU + status word. */
	static byte[] sw(byte[] body, int sw) {
		return cat(body, new byte[] { (byte) (sw >> 8), (byte) sw });
	}

	static byte[] sw(int sw) {
		return sw(new byte[0], sw);
	}

	/** The command data of an APDU: Lc is one byte, or 00 + two bytes when the data is longer. */
	static byte[] data(byte[] a) {
		if (a.length <= 5) {
			return new byte[0];
		}
		int lc = a[4] & 0xFF, off = 5;
		if (lc == 0 && a.length > 7) {
			lc = u16(a, 5);
			off = 7;
		}
		return Arrays.copyOfRange(a, off, Math.min(a.length, off + lc));
	}

	/** Le of a case-2 APDU (header + Le), else 0. */
	static int le(byte[] a) {
		return a.length == 5 ? a[4] & 0xFF : 0;
	}

	/** Zero padded to a multiple of 8 (at least 8). */
	static byte[] pad8(byte[] d) {
		return Arrays.copyOf(d, Math.max(8, (d.length + 7) / 8 * 8));
	}

	/** 3DES-ECB with a 16-byte (K1 K2 K1) key. */
	static byte[] des3(byte[] key16, byte[] d) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cat(key16, Arrays.copyOf(key16, 8)), "DESede"));
		return c.doFinal(d);
	}

	/** PBOC single-DES MAC: data || 80 || 00.., CBC with IV 0, first 4 bytes of the last block. */
	static byte[] mac(byte[] key8, byte[] d) throws Exception {
		byte[] p = Arrays.copyOf(d, (d.length + 8) / 8 * 8);
		p[d.length] = (byte) 0x80;
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key8, "DES"), new IvParameterSpec(new byte[8]));
		byte[] e = c.doFinal(p);
		return Arrays.copyOfRange(e, e.length - 8, e.length - 4);
	}
}
