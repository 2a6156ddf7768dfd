package com.solnonia.vtlib.provider.base;

public class DvirFormTemplateProvider {
}
