/*
 * Reads the update descriptor with DOM and turns each file element into a ConfNode. Each node
 * holds only the updates whose build number is newer than the given build, each as a
 * ConfUpdateNode of PropertySets listing Property names. Files are handled in document order, each
 * by a new instance of the handler class its handler attribute names. A handler that returns false
 * raises ConfUpgradeException, and no later file is processed.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Applies the changes of <home>/conf/ConfFileChanges.xml recorded for builds newer than the
 * previous build, each file by the handler it names.
 */
public class ConfFileChanges {

	public static Logger logger = Logger.getLogger(ConfFileChanges.class.getName());

	public void updateChanges(int previousBuildNumber, Properties props) throws Exception {
		// Without a home property, the current user.dir is used as the server home.
		String home = props.getProperty("home", System.getProperty("user.dir"));
		File descriptor = new File(home + File.separator + "conf" + File.separator + "ConfFileChanges.xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor);
		// getElementsByTagName matches file elements at any depth, in document order.
		NodeList files = doc.getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			Element file = (Element) files.item(i);
			ConfNode node = new ConfNode(getAttributes(file));
			NodeList updates = file.getElementsByTagName("update");
			for (int j = 0; j < updates.getLength(); j++) {
				Element update = (Element) updates.item(j);
				// Builds up to and including the previous build are skipped. For example, with
				// 3500, build 3500 is skipped and 3501 is applied. A missing build attribute reads
				// as "" and makes parseInt throw NumberFormatException.
				if (Integer.parseInt(update.getAttribute("build")) <= previousBuildNumber) {
					continue;
				}
				ConfUpdateNode updateNode = new ConfUpdateNode();
				NodeList sets = update.getElementsByTagName("propertyset");
				for (int k = 0; k < sets.getLength(); k++) {
					Element set = (Element) sets.item(k);
					PropertySet propertySet = new PropertySet(getAttributes(set));
					NodeList properties = set.getElementsByTagName("property");
					for (int l = 0; l < properties.getLength(); l++) {
						propertySet.getAllProperties().add(new Property(((Element) properties.item(l)).getAttribute("name")));
					}
					updateNode.getAllPropertySet().add(propertySet);
				}
				node.getAllUpdateNodes().add(updateNode);
			}
			if (node.getAllUpdateNodes().isEmpty()) {
				logger.log(Level.INFO, "No changes after build " + previousBuildNumber + " for " + node.getName());
				continue;
			}
			logger.log(Level.INFO, "Updating " + node.getName() + " with " + node.getAttribute("handler"));
			// The handler class needs a no-argument constructor reachable by reflection, or the
			// call throws.
			AbstractConfChanges handler = (AbstractConfChanges) Class.forName(node.getAttribute("handler")).getDeclaredConstructor().newInstance();
			// The home serves as both the conf home and the product home. bakpath must be present,
			// since a null child makes new File throw.
			if (!handler.updateChanges(node, new File(home), new File(home), new File(home, node.getAttribute("bakpath")))) {
				throw new ConfUpgradeException("Could not update " + node.getName());
			}
		}
	}

	/**
	 * Copies every attribute of the element into Properties, keyed by attribute name.
	 */
	private Properties getAttributes(Element element) {
		Properties attributes = new Properties();
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			attributes.setProperty(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return attributes;
	}
}
