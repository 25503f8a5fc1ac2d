/*
 * Runs an XPath expression against a DOM document or node and wraps each match in an XmlNode, for
 * the selectNodes methods of XmlDocument and XmlNode.
 */
package xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

class XmlNodeQuery {

  /**
   * evaluate XML node for Vast Response
   *
   * @param xPath xPath
   * @param root root
   * @return List List<XmlNode>
   */
  static List<XmlNode> evaluateNodes(String xPath, Object root) {
    final XPath xp = XPathFactory.newInstance().newXPath();
    List<XmlNode> nodeList = new ArrayList<>();
    // An XPath error is swallowed here, so callers get an empty list rather than an exception.
    try {
      NodeList nodes = (NodeList) xp.evaluate(xPath, root, XPathConstants.NODESET);
      for (int i = 0, length = nodes.getLength(); i < length; i++) {
        nodeList.add(new XmlNode(nodes.item(i)));
      }
    } catch (XPathExpressionException ignored) {
    }
    return nodeList;
  }
}
