package com.lannovio.bluetooth.manage;

/**
 * The pki ESAM takes the fm15160 command forms.
 */
public class pki extends fm15160 {
}
