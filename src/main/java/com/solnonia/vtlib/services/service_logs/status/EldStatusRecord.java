package com.solnonia.vtlib.services.service_logs.status;

public class EldStatusRecord {
}
