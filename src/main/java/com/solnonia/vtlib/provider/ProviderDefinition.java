package com.solnonia.vtlib.provider;

public class ProviderDefinition {
}
