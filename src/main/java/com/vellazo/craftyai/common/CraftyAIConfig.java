package com.vellazo.craftyai.common;

/** Client settings kept in {@link ConfigPaths#CONFIG_FILE_NAME}; field names are the JSON keys. */
public class CraftyAIConfig {
    public boolean allow_block_scanning = true;
    public int vision_cooldown = ScanPolicy.DEFAULT_COOLDOWN_SECONDS;
    public boolean vision_shift_scan_enabled = false;
    public String vision_activation = ScanPolicy.ACTIVATION_ITEM_RIGHT_CLICK;
    public String vision_activation_item = ScanPolicy.DEFAULT_ACTIVATION_ITEM;
}
