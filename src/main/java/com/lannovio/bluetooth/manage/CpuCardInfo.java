package com.lannovio.bluetooth.manage;

import etc.obu.data.CardInformation;

/**
 * The card information that ReadCardInfo fills.
 */
public class CpuCardInfo extends CardInformation {
}
