package com.solnonia.vtlib.util;

public class AssetUtils {
}
