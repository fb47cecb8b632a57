/*
 * Shows a centred login form whose host, port and user name start from values held by Hunt, and
 * hands the entered values back to Hunt on Login. Each row is a label placed with gridwidth 1,
 * followed by a field with gridwidth REMAINDER, which ends that row in the GridBagLayout. The
 * class radio buttons are enabled only while the new-user box is ticked. On Login the port is
 * checked before anything is stored; then the window hides, the settings are written to Hunt,
 * either a new user is created or a login starts, and the window is disposed.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class HuntLoginWnd extends Frame implements ActionListener, ItemListener
{
    /**
     * Enter in these fields goes to actionPerformed, whose last branch moves focus to the next
     * component.
     */
    TextField hostaddr, hostport, username, password;
    Checkbox newuser;
    CheckboxGroup  typeselect;
    /**
     * Radio pair sharing typeselect: hunter is selected at start, and both stay disabled until
     * newuser is ticked.
     */
    Checkbox hunterbox, guardbox;
    
    HuntLoginWnd() {
        super("Login");
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gridbag = new GridBagConstraints();
        Label label;
        Button button;
        
        addWindowListener(new HuntLoginWndEvent());
        setLayout(layout);
        // Labels sit at the left of their cell at natural size; fill is switched per component
        // before each is added.
        gridbag.anchor = GridBagConstraints.WEST;
        gridbag.fill = GridBagConstraints.NONE;
        gridbag.gridwidth = 1;
        label = new Label("Host:");
        layout.setConstraints(label, gridbag);
        add(label);
        gridbag.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER makes this the last cell of the row, so the next component starts a new row.
        gridbag.gridwidth = GridBagConstraints.REMAINDER;
        hostaddr = new TextField(Hunt.getHostName(), 40);
        layout.setConstraints(hostaddr, gridbag);
        hostaddr.addActionListener(this);
        add(hostaddr);
        gridbag.fill = GridBagConstraints.NONE;
        gridbag.gridwidth = 1;
        label = new Label("Port:");
        layout.setConstraints(label, gridbag);
        add(label);
        gridbag.gridwidth = GridBagConstraints.REMAINDER;
        hostport = new TextField(Integer.toString(Hunt.getHostPort()), 6);
        layout.setConstraints(hostport, gridbag);
        hostport.addActionListener(this);
        add(hostport);
        gridbag.fill = GridBagConstraints.NONE;
        gridbag.gridwidth = 1;
        label = new Label("UserName:");
        layout.setConstraints(label, gridbag);
        add(label);
        gridbag.gridwidth = GridBagConstraints.REMAINDER;
        username = new TextField(Hunt.getUserName(), 16);
        layout.setConstraints(username, gridbag);
        username.addActionListener(this);
        add(username);
        gridbag.gridwidth = 1;
        label = new Label("PassWord:");
        layout.setConstraints(label, gridbag);
        add(label);
        gridbag.gridwidth = GridBagConstraints.REMAINDER;
        password = new TextField(16);
        layout.setConstraints(password, gridbag);
        password.setEchoChar('*');
        add(password);
	password.addActionListener(this);

        gridbag.gridwidth = 1;
        // Empty label fills the left column so the checkbox lines up under the text fields.
        label = new Label("");
        layout.setConstraints(label, gridbag);
        add(label);
        gridbag.gridwidth = GridBagConstraints.REMAINDER;
        newuser = new Checkbox("Make New User", false);
        layout.setConstraints(newuser, gridbag);
        add(newuser);
        newuser.addItemListener(this);

        typeselect = new CheckboxGroup();
        gridbag.gridwidth = 1;
        label = new Label("Class:");
        layout.setConstraints(label, gridbag);
        add(label);
        gridbag.gridwidth = GridBagConstraints.REMAINDER;
        hunterbox = new Checkbox("Animal Hunter", typeselect, true);
        layout.setConstraints(hunterbox, gridbag);
        add(hunterbox);
        hunterbox.setEnabled(false);
        gridbag.gridwidth = 1;
        label = new Label("");
        layout.setConstraints(label, gridbag);
        add(label);
        gridbag.gridwidth = GridBagConstraints.REMAINDER;
        guardbox = new Checkbox("Guard of Honor", typeselect, false);
        layout.setConstraints(guardbox, gridbag);
        add(guardbox);
        guardbox.setEnabled(false);

        gridbag.anchor = GridBagConstraints.CENTER;
        gridbag.gridwidth = 1;
        // weightx 1.0 gives the Login cell the spare width; it is reset to 0 for Close.
        gridbag.weightx = 1.0;
        button = new Button("Login");
        layout.setConstraints(button, gridbag);
        add(button);
        button.setActionCommand("LOGIN");
        button.addActionListener(this);
        gridbag.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.weightx = 0.0;
        button = new Button("Close");
        layout.setConstraints(button, gridbag);
        add(button);
        button.setActionCommand("CLOSE");
        button.addActionListener(this);
        // pack sizes the frame first so its size can centre it: a 1920x1080 screen and a 400x300
        // window give location (760, 390).
        pack();

        Toolkit tk = getToolkit();
        Dimension scsz = tk.getScreenSize();
        Dimension wndsz = getSize();
        setLocation((scsz.width - wndsz.width) / 2, (scsz.height - wndsz.height) / 2);
    }
    /**
     * Any change of the new-user box enables or disables both class buttons together; the group
     * keeps whichever is selected.
     */
    public void itemStateChanged(ItemEvent e) {
        if (newuser.getState()) {
            hunterbox.setEnabled(true);
            guardbox.setEnabled(true);
        } else {
            hunterbox.setEnabled(false);
            guardbox.setEnabled(false);
        }
    }
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.compareTo("LOGIN") == 0) {
            // The -1 survives a failed parse, so text such as "80x" falls into the range check
            // below.
            int port = -1;
            try {
                port = Integer.parseInt(hostport.getText());
            } catch (NumberFormatException ex) {
            }
            if (port < 0 || port > 65535) {
                // A port that is no number, or out of range, leaves the window up to be corrected.
                MesgBox.MessageBox(this, "Invalid port number", "Error", null, false);
                return;
            }
            // The window is hidden before Hunt is called and disposed only after that call
            // returns.
            setVisible(false);
            Hunt.setHostName(hostaddr.getText());
            Hunt.setHostPort(port);
            Hunt.setUserName(username.getText());
            Hunt.setPassWord(password.getText());
            if (newuser.getState()) {
                // The class code passed is 0 for Animal Hunter and 1 for Guard of Honor.
                Hunt.make_newuser(hunterbox.getState() ? 0 : 1);
            }
            else Hunt.login_server();
            dispose();
        } else if (cmd.compareTo("CLOSE") == 0) {
            // Close discards the form without writing anything to Hunt.
            dispose();
        } else {
	    // Enter in a text field moves focus to the next field
	    Component cp = (Component)e.getSource();
	    cp.transferFocus();
	}
    }
}
