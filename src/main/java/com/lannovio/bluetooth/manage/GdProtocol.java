package com.lannovio.bluetooth.manage;

/**
 * The GD area (mAreaFlag 2) uses the JX frames, so its replies reach the same ring.
 */
public class GdProtocol extends JxProtocol {
}
