package com.solnonia.vtlib.model.impl;

/**
 * A tag a zone carries in its tag set. Nothing reads a tag's content yet, so it has no members.
 */
public class ZoneTag {
}
