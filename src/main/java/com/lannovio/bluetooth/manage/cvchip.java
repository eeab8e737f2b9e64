package com.lannovio.bluetooth.manage;

/**
 * The cvchip ESAM takes the fm15160 command forms.
 */
public class cvchip extends fm15160 {
}
