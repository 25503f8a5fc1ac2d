package xml;

import androidx.annotation.Nullable;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNode {

  /**
   * Wraps one DOM node; instances are only created inside the package, from XPath results.
   */
  private Node node;

  XmlNode(Node node) {
    this.node = node;
  }

  public String getText() {
    return this.node.getTextContent();
  }

  public boolean hasAttributes() {
    return this.node.hasAttributes();
  }

  /**
   * Returns the text of the first node matched by path, or null when nothing matches or the
   * expression is invalid.
   */
  public String selectText(String path) {
    final XPath xPath = XPathFactory.newInstance().newXPath();
    try {
      final NodeList nodeList =
          (NodeList) xPath.evaluate(path, this.node, XPathConstants.NODESET);
      if (nodeList.getLength() > 0) {
        // "./text()" reads the first child text node only, not nested descendants; with no text
        // child, XPath yields an empty string, not null.
        return xPath.evaluate("./text()", nodeList.item(0));
      }
    } catch (XPathExpressionException e) {
      return null;
    }
    return null;
  }

  /**
   * Returns the value of the attribute
   *
   * @param name The name of the attribute to return
   * @return null If the XmlNode does not have an attribute
   */
  @Nullable
  public String getAttribute(String name) {
    // Elements without attributes return null early, so getAttributes() is never called on them.
    if (hasAttributes()) {
      Node namedItem = this.node.getAttributes().getNamedItem(name);
      if (namedItem != null) {
        return namedItem.getNodeValue();
      }
    }
    return null;
  }

  /**
   * Search for descendants of this XmlNode.
   *
   * @param xPath xPath
   * @return List of search results
   */
  public List<XmlNode> selectNodes(String xPath) {
    return XmlNodeQuery.evaluateNodes(xPath, this.node);
  }
}
