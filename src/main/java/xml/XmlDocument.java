package xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** XML document */
public class XmlDocument {

  /**
   * Stays NONE unless parse() catches an exception; it is set during construction, before
   * getStatus() can be called.
   */
  private ParseStatus status = ParseStatus.NONE;
  private Document document;

  /**
   * Constructor
   *
   * @param xml XML string
   */
  public XmlDocument(String xml) {
    this.document = parse(xml);
  }

  /**
   * parse XML string from Vast Response
   *
   * @param xml xml
   * @return Document Document
   */
  private Document parse(String xml) {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Coalescing merges CDATA sections into the adjacent text nodes, so getTextContent() and
    // text() see one string whether a URL is wrapped in CDATA or not.
    factory.setCoalescing(true);
    try {
      // Refuse external entities and DTDs where the parser supports it
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // Each feature is set separately, but they share one try block, so the first unsupported
      // feature skips the ones after it.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException ignored) {
      // The parser does not support these features
    }
    // On any failure the document is null and status records why; callers must check getStatus()
    // before trusting query results.
    try {
      // Use document builder factory
      final DocumentBuilder builder = factory.newDocumentBuilder();
      final InputSource inputSource = new InputSource();
      inputSource.setCharacterStream(new StringReader(xml));
      return builder.parse(inputSource);
    } catch (ParserConfigurationException e) {
      status = ParseStatus.PARSE_CONFIGURATION_EXCEPTION;
      return null;
    } catch (SAXException e) {
      status = ParseStatus.SAX_EXCEPTION;
      return null;
    } catch (IOException e) {
      status = ParseStatus.IO_EXCEPTION;
      return null;
    }
  }

  /**
   * Search specified XML nodes
   *
   * @param path The XPath to search for
   * @return List of search results
   */
  public List<XmlNode> selectNodes(String path) {
    // With a null document the XPath evaluation fails and XmlNodeQuery returns an empty list
    // instead of throwing.
    return XmlNodeQuery.evaluateNodes(path, document);
  }

  /**
   * XML parse status
   *
   * @return Parse status <speech lang="ja-JP"> XML の解析状況を取得します </speech>
   */
  public ParseStatus getStatus() {
    return status;
  }
}
