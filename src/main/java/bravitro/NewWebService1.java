/*
 * Exposes a SOAP operation that renders an XSL-FO document, passed as a string, to PDF with Apache
 * FOP and returns the PDF Base64-encoded inside a fixed XML wrapper. The string goes to a
 * temporary .fo file, which a restricted SAX reader parses and an identity Transformer streams
 * into FOP's handler, and FOP writes the PDF to a second temporary file. The PDF is then read back
 * whole and encoded. Both files are deleted in the finally block, and any exception yields null
 * instead of the wrapper.
 */
package bravitro;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.xerces.impl.dv.util.Base64;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@WebService
public class NewWebService1
{

    @WebMethod(operationName = "getCreatePDF")
    public String getCreatePDF
    (
        @WebParam(name = "parameter")
        String parameter
    )
    {
        FopFactory fopFactory = FopFactory.newInstance();
        OutputStream out = null;
        String finalResponse = "";
        BufferedWriter writer;
        FileOutputStream fos;
        OutputStreamWriter osw;
        File fo = null, pdf = null;
        FOUserAgent foUserAgent;
        Fop fop;
        Transformer transformer;
        TransformerFactory factory;
        SAXParserFactory parserFactory;
        XMLReader reader;
        Source src;
        Result res;
        long length;
        InputStream istream;
        byte[] bytes;
        int offset,numRead;
        try
        {  
            // Each call has files of its own, so calls at the same time keep apart.
            fo = File.createTempFile("incoming", ".fo");
            fos  = new FileOutputStream(fo);
            osw = new OutputStreamWriter(fos, "UTF-8");
            writer = new BufferedWriter(osw);
            // The XML declaration is prepended here, so the parameter must begin with the root
            // element; a second declaration later in the file would be a parse error.
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + parameter);
            // Closing flushes the text to disk before the SAX reader opens the file by URI further
            // down.
            writer.close();
            osw.close();
            fos.close();
            pdf = File.createTempFile("ResultFO2PDF", ".pdf");
            // The config path comes from the fop.config system property, with a fixed default; if
            // it cannot be read, the exception lands in the outer catch and the call returns null.
            fopFactory.setUserConfig(new File(System.getProperty("fop.config", "C:\\Temp\\mycfg.xml")));
            // The FO comes from the caller, so FOP opens none of the files or URLs that it names;
            // data: URIs hold their content and still work.
            fopFactory.setURIResolver((href, base) ->
            {
                throw new TransformerException("External resource refused: " + href);
            });
            foUserAgent = fopFactory.newFOUserAgent();
            out = new FileOutputStream(pdf);
            // Closing this outer stream flushes its buffer and also closes the file stream beneath
            // it.
            out = new BufferedOutputStream(out);
            fop = fopFactory.newFop("application/pdf",foUserAgent,out);
            factory = TransformerFactory.newInstance();
            // The FO input comes from the caller, so keep external resources out
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // With no stylesheet this Transformer copies its input, so the parsed FO events reach
            // FOP unchanged.
            transformer = factory.newTransformer();
            parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // These three features stop a DOCTYPE in the caller's FO from loading external
            // entities or DTDs.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader = parserFactory.newSAXParser().getXMLReader();
            src = new SAXSource(reader, new InputSource(fo.toURI().toString()));
            res = new SAXResult(fop.getDefaultHandler());
            transformer.transform(src, res);
            try
            {
                // Closing must come before the length is read; otherwise buffered bytes may not be
                // on disk yet and the PDF would be cut short.
                out.close();
            }           
            catch ( IOException ioe ) {
                return null;
            }
          // Get the size of the file
           length = pdf.length();
           // Create the byte array to hold the data
           istream = new FileInputStream(pdf);
           bytes = new byte[(int)length];
           // Read in the bytes
           offset = 0;
           numRead = 0;
           // A single read may return fewer bytes than asked, so the loop keeps going: a
           // 10000-byte file read as 8192 and then 1808 ends with offset 10000.
           while (offset < bytes.length && (numRead=istream.read(bytes, offset, bytes.length-offset)) >= 0)
           {
                offset += numRead;
           }
           // Ensure all the bytes have been read in
           if (offset < bytes.length)
           {
                // This is thrown when the stream ends early and offset falls short of the length;
                // the outer catch turns it into null.
                throw new IOException("Could not completely read file ");
           }
           // Close the input stream
           istream.close();
           // Base64 turns each 3 bytes into 4 characters, so a 3000-byte PDF becomes 4000
           // characters.
           finalResponse = Base64.encode(bytes);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                // This covers paths where an exception skipped the earlier close; the IOException
                // is swallowed so the deletes below still run.
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException ioe)
            {
            }
            if (fo != null)
            {
                fo.delete();
            }
            if (pdf != null)
            {
                pdf.delete();
            }
        }
        // Only reached on success, since every catch returns. Base64 output contains no XML
        // special characters, so it is inserted without escaping.
        finalResponse = "<Quotation><PurchaseOrder><PurchaseOrderFile><File fileName=\"PurchaseOrder.pdf\">" + finalResponse + "</File></PurchaseOrderFile></PurchaseOrder></Quotation>";
        return finalResponse;
    }

}
