package com.hp.blediscover.parser;

/**
 * The parser of HP printers' advertised service data, under the name the printer list's BLE
 * discovery asks for: it is {@link HpDataParser}.
 */
public class ServiceDataParser extends HpDataParser {
}
