/*
 * Builds a Swing window where an operator edits the Creator access URL, the IAM URL, the server
 * port and the database port, each prefilled from OPConfJson. The constructor lays out a GridBag
 * form whose rows depend on whether multiple app servers are configured. It also wires the
 * listeners: the Same/Different radios show or hide the IAM row, and Save validates through
 * HostConfValidator, asks for confirmation, may rewrite the port in the URL, then persists through
 * CreatorHostConfModifier.saveHostInfo. The old* fields captured at construction are both the
 * prefilled values and the baseline handed to validation.
 */
package com.zoho.servicelauncher.util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class HostConfPanel extends JFrame 
{
	private static final String DIALOG_LABEL = OPConstants.PRODUCT_NAME + " Host Info Configuration";
	private static final String RADIO_TITLE = "Access URLs";
	private static final String OPTION_1 = "Same";
	private static final String OPTION_2 = "Different";
	private static final String SAVE_BUTTON = "Save";
	private static final String PORT_ERROR = "Entered {0} {1} is invalid/occupied currently. Please enter a different port!";
	/**
	 * Decides whether the radio row, the IAM row and the access-URL note are shown, and whether a
	 * Different choice is honoured on save.
	 */
	boolean isMAS = OPConfJson.getInstance().isMultipleAppServer();

	/**
	 * When set, the DB port must also be free on this machine, not just well formed.
	 */
	boolean isDBStartEnabled = OPConfJson.getInstance().usingBundledDBFromThisServer();

	/**
	 * Snapshot taken once when the frame is built and never refreshed after a save, so later saves
	 * in the same window still compare against these original values.
	 */
	String oldCreatorUrl = OPConfJson.getInstance().getCreatorUrl();
	String oldIAMUrl = OPConfJson.getInstance().getIAMUrl();
	String oldServerPort =  OPConfJson.getInstance().getInstancePort();
	String oldDBPort =  OPConfJson.getInstance().getDBPort();
	
	public HostConfPanel() {
		setTitle(DIALOG_LABEL);
		setSize(650, 405);
		 
        setLocationRelativeTo(null); 	// position to center of screen
        setLayout(new GridBagLayout());
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST; // Align components to the left
        constraints.insets = new Insets(5, 5, 5, 5); // Padding
        constraints.fill = GridBagConstraints.BOTH;
        
        JLabel radioLabel = new JLabel(RADIO_TITLE);
        JLabel creatorLabel = new JLabel(CreatorHostConfModifier.CREATOR_URL_LABEL);
        JLabel iamLabel = new JLabel(CreatorHostConfModifier.IAM_URL_LABEL);
        JLabel portLabel = new JLabel(CreatorHostConfModifier.SERVER_PORT_LABEL);
        JLabel dbPortLabel = new JLabel(CreatorHostConfModifier.DB_PORT_LABEL);
        JLabel noteLabel = new JLabel("Note :");
        JLabel accessUrlNoteLabel = new JLabel("   -> Access URLs - URLs for accessing " + OPConstants.PRODUCT_NAME + " and IAM");
        JLabel serverPortNoteLabel = new JLabel("   -> Server Port - Port in which the service listens in this machine");
        JLabel urlNoteLabel = new JLabel("   -> URL should start with https://");
        JLabel portNoteLabel = new JLabel("   -> Port number should be 443 or >1024 or <65535");
        

        JButton saveButton = new JButton(SAVE_BUTTON);

        JTextField creatorUrlField = new JTextField(oldCreatorUrl, 25);
        JTextField iamUrlField = new JTextField(oldIAMUrl, 25);

        JTextField serverPortField = new JTextField(oldServerPort, 5);
        JTextField dbPortField = new JTextField(oldDBPort, 5);
        
        
        JRadioButton sameRadioButton = new JRadioButton(OPTION_1);
        JRadioButton differentRadioButton = new JRadioButton(OPTION_2);

        // Preselect the option matching the current URLs
		if(oldCreatorUrl.equals(oldIAMUrl)){
			sameRadioButton.setSelected(true);
		}else{
			differentRadioButton.setSelected(true);
		}

        // Group the radio buttons to ensure only one can be selected
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(sameRadioButton);
        buttonGroup.add(differentRadioButton);

        // Add listeners for radio buttons 
        sameRadioButton.addActionListener(e -> {
			iamLabel.setVisible(false);
			iamUrlField.setVisible(false);
		});
        
        differentRadioButton.addActionListener(e -> {
				iamLabel.setVisible(true);
				iamUrlField.setVisible(true);
		});

		saveButton.setForeground(new Color(51, 108, 210)); 
        saveButton.setOpaque(true);

		saveButton.addActionListener(e -> {
			boolean errors = false;
			boolean differentUrls = false;
			String eText = null;

			String type = null;
			String creatorUrl = null;
			String iamUrl = null;

			String serverPort = null;
			String dbPort = null;

			try {
				type = sameRadioButton.isSelected() ? OPTION_1 : OPTION_2 ;
				creatorUrl = creatorUrlField.getText();
				iamUrl = iamUrlField.getText();
				serverPort = serverPortField.getText();
				dbPort = dbPortField.getText();

				// IAM gets its own URL only on a multiple-app-server setup with Different chosen;
				// in every other case it is forced to equal the Creator URL.
				differentUrls = isMAS && type.equals(OPTION_2);
				
				if (!differentUrls) {
					iamUrl = creatorUrl;
				}
				
				// The IAM URL is validated only when it differs from the Creator URL, because
				// otherwise it is a copy of the already-checked value.
				if (HostConfValidator.isInvalidURL(creatorUrl, oldCreatorUrl) 
										|| (differentUrls && HostConfValidator.isInvalidURL(iamUrl, oldIAMUrl))) {
					errors = true;
					eText = ConsoleInputValidator.URL_ERROR;
				} else if (HostConfValidator.invalidPort(false, serverPort, oldServerPort) || HostConfValidator.isPortUnavailable(serverPort, true, false)) {
					errors = true;
					eText = MessageFormat.format(PORT_ERROR, CreatorHostConfModifier.SERVER_PORT_LABEL, serverPort);
				} else if (HostConfValidator.invalidPort(false, dbPort, oldDBPort) || (isDBStartEnabled && HostConfValidator.isPortUnavailable(dbPort, true, false))) {
					errors = true;
					eText = MessageFormat.format(PORT_ERROR, CreatorHostConfModifier.DB_PORT_LABEL, dbPort);
				}
			} catch (NullPointerException ex) {
				errors = true;
				eText = "Invalid inputs.";
			}

			if (errors) {
				JOptionPane.showMessageDialog(this, eText, "Error", JOptionPane.ERROR_MESSAGE);
			} else {
					int confirmation = JOptionPane.showConfirmDialog(this, "Proceed and save the configurations?", "Confirmation", JOptionPane.YES_NO_OPTION);
					
					if (confirmation == JOptionPane.YES_OPTION) {
						try{
							boolean serverPortUsedInURL = oldCreatorUrl.endsWith(":" + oldServerPort)
									&& creatorUrl.endsWith(":" + oldServerPort);
							
							if (!oldServerPort.equals(serverPort) && serverPortUsedInURL) {
								confirmation = JOptionPane.showConfirmDialog(this,  
										"Seems service port is needed in creator access URL. Update the new service port in Creator URL?", 
										"Confirmation", JOptionPane.YES_NO_OPTION);
								
								if (confirmation == JOptionPane.YES_OPTION) {
									// Rebuilds the URL from Util.getHostFromURL's result, a colon
									// and the new port. In Same mode the IAM URL follows so both
									// stay identical.
									String updatedAccessUrl = Util.getHostFromURL(creatorUrl, true)+":"+serverPort;
									if(!differentUrls) {
										iamUrl = updatedAccessUrl;
										iamUrlField.setText(iamUrl);
									}
									creatorUrl = updatedAccessUrl;
									creatorUrlField.setText(creatorUrl);
								}
							}
							
							// persisting information
							CreatorHostConfModifier.saveHostInfo(creatorUrl, iamUrl, serverPort, dbPort);
							
							JOptionPane.showMessageDialog(HostConfPanel.this, "Saved!", "Message", JOptionPane.INFORMATION_MESSAGE) ;
						}catch(Exception ex){
							// Logs every input value along with the exception so the failed save
							// can be reproduced, then tells the user where the logs are.
							Logger l = Logger.getLogger(HostConfPanel.class.getName());
	                		Object[] params = new Object[] { isMAS, type, creatorUrl, iamUrl, serverPort, dbPort, isDBStartEnabled };
	                		l.log(Level.SEVERE, ":: Exception occurred while saving host Info configuration :: isMAS:{0}, type:{1}, creatorUrl:{2}, iamUrl:{3}, serverPort:{4}, dbPort:{5}, isDBStartEnabled:{6}", params);
	                		l.log(Level.SEVERE, ":: Exception - ", ex);
							JOptionPane.showMessageDialog(HostConfPanel.this, "Error occurred while persisting configuration. Check the changeHostPort logs in logs/server_setup/.\n Please try again or Contact support " + OPConstants.SUPPORT_EMAIL, "Error", JOptionPane.ERROR_MESSAGE) ;
						}
					}
			}
			
		});
		
		// y is the row counter and x the column counter. Labels span one column, URL fields two
		// and port fields one.
		int y = 0, x = 0, labelWidth=1, urlBoxWidth = 2, portBoxWidth = 1;
		
		// The Same/Different row exists only for multiple app servers, so on a single server the
		// radios are never on screen.
		if(isMAS){
			constraints.gridy = y++;
			constraints.gridx = x++;
			constraints.gridwidth = labelWidth;
			panel.add(radioLabel, constraints);
			constraints.gridx = x++;
			panel.add(sameRadioButton, constraints);

			constraints.gridx = x++;
			panel.add(differentRadioButton, constraints);
		}

		x = 0;
			constraints.gridy = y++;
			constraints.gridx = x++;
			panel.add(creatorLabel, constraints);
			constraints.gridx = x++;
			constraints.gridwidth = urlBoxWidth;
			panel.add(creatorUrlField, constraints);
			
			if(isMAS){
				x = 0;
				constraints.gridy = y++;
				constraints.gridx = x++;
				constraints.gridwidth = labelWidth;
				panel.add(iamLabel, constraints);
				
				constraints.gridx = x++;
				constraints.gridwidth = urlBoxWidth;
				panel.add(iamUrlField, constraints);
			}
			
			x = 0;
			constraints.gridy = y++;
			constraints.gridx = x++;
			constraints.gridwidth = labelWidth;
			panel.add(portLabel, constraints);
			
			constraints.gridx = x++;
			constraints.gridwidth = portBoxWidth;
			panel.add(serverPortField, constraints);
			
			x = 0;
			constraints.gridy = y++;
			constraints.gridx = x++;
			constraints.gridwidth = labelWidth;
			panel.add(dbPortLabel, constraints);
			
			constraints.gridx = x++;
			constraints.gridwidth = portBoxWidth;
			panel.add(dbPortField, constraints);


			// Advances one extra row index before the notes block, beyond the row already reserved
			// by the previous y++.
			y++;
			constraints.gridy = y;
			constraints.gridx = 0;
			constraints.gridwidth = 3;
			panel.add(noteLabel, constraints);

			if(isMAS){
				y++;
				constraints.gridy = y;
				panel.add(accessUrlNoteLabel, constraints);
			} 
			
			y++;
			constraints.gridy = y;
			panel.add(serverPortNoteLabel, constraints);

			y++;
			constraints.gridy = y;
			panel.add(urlNoteLabel, constraints);

			y++;
			constraints.gridy = y;
			panel.add(portNoteLabel, constraints);

			// Together with the next increment this places Save three row indices below the last
			// note, in column 2.
			y+=2;
			
			y++;
			constraints.gridy = y;
			constraints.gridx = 2;
			constraints.gridwidth = 1;
            constraints.fill = -1 ; 
            panel.add(saveButton, constraints);


		// Sets the initial IAM visibility to match the preselected radio; on a single server the
		// row is never added, so hiding it has no layout effect.
		if(!isMAS || oldCreatorUrl.equals(oldIAMUrl)){
			iamLabel.setVisible(false);
			iamUrlField.setVisible(false);
		}

        add(panel);
	}
	
}
