package com.solnonia.vtlib.json.adapter;

import com.solnonia.vtlib.exception.ErrorCode;
import com.solnonia.vtlib.exception.ParsingFailureException;
import com.solnonia.vtlib.exception.RequestExecutionException;
import com.solnonia.vtlib.exception.VtException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import okhttp3.Response;

/**
 * Turns the server's XML error body into the matching VtException. The body is an Error element
 * whose Code child holds an ErrorCode value and whose Message child holds the text; the other
 * children (PropertyName, ObjectType, ...) are read by the exception classes.
 */
public class SessionSettings {

    /**
     * The exception the error body names, e.g. a SessionTimeoutException for code 13000. With
     * peek the body is read without consuming it, so the response can still be returned.
     */
    public VtException parseError(Response response, boolean peek) throws IOException {
        String body = peek ? response.peekBody(Long.MAX_VALUE).string() : response.body().string();
        try {
            Element error = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(body))).getDocumentElement();
            ErrorCode code = ErrorCode.fromCode(Integer.parseInt(childText(error, "Code").trim()));
            return VtException.create(code, childText(error, "Message"), error, null);
        } catch (Exception e) {
            return new ParsingFailureException("Error parsing error response: " + body, e);
        }
    }

    /**
     * The same error, wrapped in a RequestExecutionException that names the response.
     */
    public VtException parseException(Response response, boolean peek) throws IOException {
        VtException error = parseError(response, peek);
        return new RequestExecutionException(response, error.getMessage(), error);
    }

    private static String childText(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
