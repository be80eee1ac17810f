/*
 * Publishes the service once per test class on a free local port, then posts SOAP getCreatePDF
 * requests carrying XSL-FO markup and checks the answers. A request is built and sent by call,
 * which returns the answer's return elements. render then parses that text as a Quotation
 * document, Base64-decodes its File element and loads the bytes as a PDF. The tests check the
 * rendered text, eight simultaneous calls, an external graphic named in the FO, and a parameter
 * that starts with an XML declaration. startService must set the shared address before any call
 * runs.
 */
package bravitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewWebService1Test
{

    private static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>"
        + "<fo:simple-page-master master-name=\"A4\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
        + "<fo:page-sequence master-reference=\"A4\"><fo:flow flow-name=\"xsl-region-body\">"
        + "<fo:block>Order 4711</fo:block><fo:block>Ten blue widgets</fo:block></fo:flow></fo:page-sequence></fo:root>";

    private static String address;

    @BeforeClass
    public static void startService() throws Exception
    {
        // Set before the service is published, so the property is already in place when the first
        // request is handled.
        System.setProperty("fop.config", "mycfg.xml");
        // Port 0 lets the system pick a free port. The socket is closed at the end of the try so
        // that the endpoint can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            address = "http://127.0.0.1:" + socket.getLocalPort() + "/NewWebService1";
        }
        // Endpoint.publish returns once the server is running, so the endpoint keeps serving every
        // test in this class.
        Main.main(new String[] { address });
    }

    /** Posts a getCreatePDF request and returns the answer's return elements. */
    private static NodeList call(String parameter) throws Exception
    {
        // The CDATA section sends the FO markup as the parameter's text rather than as nested XML
        // elements.
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
            + "<b:getCreatePDF xmlns:b=\"http://bravitro/\"><parameter><![CDATA[" + parameter + "]]></parameter>"
            + "</b:getCreatePDF></S:Body></S:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        // A non-200 status, such as a SOAP fault, fails here before the body is read.
        assertEquals(200, connection.getResponseCode());
        // The list is empty when the answer holds no return element, which is what the last test
        // checks.
        return parse(connection.getInputStream().readAllBytes()).getElementsByTagName("return");
    }

    private static Document parse(byte[] xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** Calls the service and returns the PDF inside the Quotation that it answers. */
    private static PDDocument render(String parameter) throws Exception
    {
        NodeList answer = call(parameter);
        assertEquals(1, answer.getLength());
        // The return element's text is itself an XML document, so it is encoded back to UTF-8 and
        // parsed a second time.
        Document quotation = parse(answer.item(0).getTextContent().getBytes(StandardCharsets.UTF_8));
        assertEquals("Quotation", quotation.getDocumentElement().getTagName());
        // Only the first File element is decoded.
        Element file = (Element) quotation.getElementsByTagName("File").item(0);
        assertEquals("PurchaseOrder.pdf", file.getAttribute("fileName"));
        return Loader.loadPDF(Base64.getDecoder().decode(file.getTextContent()));
    }

    @Test
    public void rendersFoToPdfInsideQuotation() throws Exception
    {
        try (PDDocument pdf = render(FO))
        {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("Order 4711") && text.contains("Ten blue widgets"));
        }
    }

    @Test
    public void callsAtTheSameTimeEachGetTheirOwnPdf() throws Exception
    {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> texts = new ArrayList<>();
        for (int i = 0; i < 8; i++)
        {
            // Each request carries its own number, from "No 0" to "No 7", so a PDF sent back to
            // the wrong caller shows the wrong number.
            String parameter = FO.replace("4711", "No " + i);
            texts.add(pool.submit(() ->
            {
                try (PDDocument pdf = render(parameter))
                {
                    return new PDFTextStripper().getText(pdf);
                }
            }));
        }
        for (int i = 0; i < 8; i++)
        {
            // Futures are read in submission order, and get() rethrows any failure from render.
            assertTrue(texts.get(i).get().contains("Order No " + i));
        }
        pool.shutdown();
    }

    @Test
    public void imageThatTheFoNamesIsNotOpened() throws Exception
    {
        File image = File.createTempFile("logo", ".png");
        image.deleteOnExit();
        // A real, readable 8 by 8 PNG is written, so an image missing from the PDF cannot be
        // blamed on a missing file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        // The string occurs only at the end of the second block, so the graphic goes inside that
        // block.
        String graphic = "<fo:external-graphic src=\"" + image.toURI() + "\"/></fo:block></fo:flow>";
        try (PDDocument pdf = render(FO.replace("</fo:block></fo:flow>", graphic)))
        {
            // With no XObject names on the first page, no image was embedded in the PDF.
            assertFalse(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    public void parameterWithItsOwnXmlDeclarationGetsNoValue() throws Exception
    {
        // The declaration is sent as text inside the CDATA section, and the answer is expected to
        // contain no return element at all.
        assertEquals(0, call("<?xml version=\"1.0\"?>" + FO).getLength());
    }

}
