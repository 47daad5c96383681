/*
 * Stand-in for the web services of a printer on the local network (its built-in HTTP server with
 * the LEDM documents), which is a device this machine does not have. One HTTP server on the
 * loopback interface keeps a printer's identity (make and model, product and serial numbers), its
 * network adapters and its ink cartridges, and writes the documents the app's LEDM parsers read
 * from that state: the discovery tree naming the other documents, the I/O manifest leading to the
 * adapter list, the product configuration, the product usage (cartridge levels) and the consumable
 * configuration (cartridge states). Plain XML with the element names the parsers bind; any other
 * path is not found.
 */
package com.hp.eprint.standin.printer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LedmPrinterStandIn {

    private static final String DISCOVERY_TREE = "/DevMgmt/DiscoveryTree.xml";
    private static final String PRODUCT_CONFIG = "/DevMgmt/ProductConfigDyn.xml";
    private static final String PRODUCT_USAGE = "/DevMgmt/ProductUsageDyn.xml";
    private static final String CONSUMABLE_CONFIG = "/DevMgmt/ConsumableConfigDyn.xml";
    private static final String IO_MANIFEST = "/IoMgmt/IoMgmt.xml";
    private static final String IO_BASE = "/IoMgmt";
    private static final String ADAPTERS = "/Adapters";

    /** A cartridge at or under this many percent reports itself low, at or under half of it very low. */
    private static final int LOW_LEVEL = 20;

    private final HttpServer server;

    private String makeAndModel;
    private String productNumber;
    private String serialNumber;
    private final List<String[]> adapters = new ArrayList<String[]>();
    private final List<Cartridge> cartridges = new ArrayList<Cartridge>();

    private static final class Cartridge {
        String labelCode;
        String markerColor;
        int percentRemaining;
    }

    public LedmPrinterStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setProduct(String makeAndModel, String productNumber, String serialNumber) {
        this.makeAndModel = makeAndModel;
        this.productNumber = productNumber;
        this.serialNumber = serialNumber;
    }

    public synchronized void addAdapter(String name, String macAddress, boolean connected) {
        adapters.add(new String[]{name, macAddress, String.valueOf(connected)});
    }

    /** A user-replaceable ink cartridge, e.g. label "K" marker "Black", or "CMY" "CyanMagentaYellow". */
    public synchronized void addCartridge(String labelCode, String markerColor, int percentRemaining) {
        Cartridge cartridge = new Cartridge();
        cartridge.labelCode = labelCode;
        cartridge.markerColor = markerColor;
        cartridge.percentRemaining = percentRemaining;
        cartridges.add(cartridge);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        synchronized (this) {
            body = document(path);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String document(String path) {
        // Every document here uses bare element names and no XML declaration or namespaces,
        // whereas a printer's LEDM documents are namespaced XML.
        if (DISCOVERY_TREE.equals(path)) {
            return "<DiscoveryTree>" + version()
                    + supportedTree("ledm:hpLedmProductConfigDyn", PRODUCT_CONFIG)
                    + supportedTree("ledm:hpLedmProductUsageDyn", PRODUCT_USAGE)
                    + supportedTree("ledm:hpLedmConsumableConfigDyn", CONSUMABLE_CONFIG)
                    + "<SupportedIfc><ManifestURI>" + IO_MANIFEST + "</ManifestURI>"
                    + "<ResourceType>ledm:hpLedmIoMgmt</ResourceType><Revision>1.0</Revision></SupportedIfc>"
                    + "</DiscoveryTree>";
        } else if (IO_MANIFEST.equals(path)) {
            return "<Manifest><ManifestURI>" + IO_MANIFEST + "</ManifestURI>" + version()
                    + "<ResourceMap><ResourceLink><ResourceURI>" + IO_BASE + "</ResourceURI></ResourceLink>"
                    + "<ResourceNode><ResourceLink><ResourceURI>" + ADAPTERS + "</ResourceURI></ResourceLink>"
                    + "<ResourceType><IoMgmtResourceType>Adapters</IoMgmtResourceType></ResourceType></ResourceNode>"
                    + "</ResourceMap></Manifest>";
        } else if ((IO_BASE + ADAPTERS).equals(path)) {
            StringBuilder xml = new StringBuilder("<Adapters>").append(version());
            for (String[] adapter : adapters) {
                xml.append("<Adapter><HardwareConfig>")
                        .append(element("Name", adapter[0]))
                        .append(element("MacAddress", adapter[1]))
                        .append(element("IsConnected", adapter[2]))
                        .append("</HardwareConfig></Adapter>");
            }
            return xml.append("</Adapters>").toString();
        } else if (PRODUCT_CONFIG.equals(path)) {
            return "<ProductConfigDyn>" + version() + "<ProductInformation>"
                    + element("MakeAndModel", makeAndModel)
                    + element("ProductNumber", productNumber)
                    + element("SerialNumber", serialNumber)
                    + "</ProductInformation></ProductConfigDyn>";
        } else if (PRODUCT_USAGE.equals(path)) {
            StringBuilder xml = new StringBuilder("<ProductUsageDyn>").append(version()).append("<ConsumableSubunit>");
            for (Cartridge cartridge : cartridges) {
                xml.append("<Consumable>")
                        .append(element("MarkerColor", cartridge.markerColor))
                        .append(element("ConsumableTypeEnum", "ink"))
                        .append(element("ConsumableRawPercentageLevelRemaining", String.valueOf(cartridge.percentRemaining)))
                        .append("</Consumable>");
            }
            return xml.append("</ConsumableSubunit></ProductUsageDyn>").toString();
        } else if (CONSUMABLE_CONFIG.equals(path)) {
            StringBuilder xml = new StringBuilder("<ConsumableConfigDyn>");
            for (Cartridge cartridge : cartridges) {
                // The state is derived here from the stored percentage with fixed thresholds,
                // rather than reported by hardware. For example, 10 gives veryLow, 20 gives low
                // and 21 gives ok, while 0 also makes ConsumableState empty.
                String measured = cartridge.percentRemaining <= LOW_LEVEL / 2 ? "veryLow"
                        : cartridge.percentRemaining <= LOW_LEVEL ? "low" : "ok";
                xml.append("<ConsumableInfo>")
                        .append(element("ConsumableTypeEnum", "inkCartridge"))
                        .append(element("ConsumableLabelCode", cartridge.labelCode))
                        .append(element("ConsumableContentType", "markingAgent"))
                        .append(element("ConsumableReplaceabilityType", "userReplaceable"))
                        .append("<ConsumableLifeState>")
                        .append(element("ConsumableState", cartridge.percentRemaining > 0 ? "ok" : "empty"))
                        .append(element("MeasuredQuantityState", measured))
                        .append("</ConsumableLifeState></ConsumableInfo>");
            }
            return xml.append("</ConsumableConfigDyn>").toString();
        }
        return null;
    }

    private static String supportedTree(String type, String uri) {
        return "<SupportedTree><ResourceURI>" + uri + "</ResourceURI><ResourceType>" + type
                + "</ResourceType><Revision>1.0</Revision></SupportedTree>";
    }

    private static String version() {
        // Every document carries this same fixed revision and date, whatever the printer.
        return "<Version><Revision>1.0</Revision><Date>2026-01-01</Date></Version>";
    }

    private static String element(String name, String value) {
        if (value == null) {
            return "";
        }
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }
}
