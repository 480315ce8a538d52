/*
 * Shows a modal list dialog and returns the item the user picks. showData copies a Vector into the
 * list and shows the dialog, which blocks until set or cancel hides it. It then hands back the
 * value those methods stored in retval. The OK button and a double-click both go through
 * actionPerformed to set.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class PopupDialog extends JDialog implements ActionListener
{
	private JList list;
	/**
	 * Written by set or cancel while the modal dialog blocks showData. showData then clears it, so
	 * the next call cannot return a stale choice.
	 */
	private Object retval;

	public PopupDialog(Frame f)
	{
		// The true flag makes the dialog modal, which is what lets setVisible in showData wait for
		// the user.
		super(f,true);
		System.out.println("popupenter");

		setTitle("Choose Value");
		setModal(true);

		// buttons
		JButton set = new JButton("OK");
		set.addActionListener(this);
		set.setActionCommand("set");
		// Pressing Enter triggers OK, the same as clicking it.
		getRootPane().setDefaultButton(set);

		
		
		
		// list of items
		list = new JList();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// double click selects the item
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					// A double-click goes through the OK button, so the choice is stored by the
					// same set path.
					set.doClick();
				}
			}
		});

		JScrollPane scroller = new JScrollPane(list);
		scroller.setAlignmentX(LEFT_ALIGNMENT);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		panel.add(scroller);

		// lay out the buttons from left to right
		// have to use panels in panels to get the control of layout
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons,BoxLayout.X_AXIS));
		buttons.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
		buttons.add(Box.createHorizontalGlue());
		buttons.add(set);
    
		// lay out the main panel
		Container content = getContentPane();
		JPanel display = new JPanel();
		display.setLayout(new BorderLayout());
		display.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		display.add(panel,BorderLayout.CENTER);
		display.add(buttons,BorderLayout.SOUTH);
		content.add(display, BorderLayout.CENTER);
		
		set.requestFocus();
		
		setLocation(200,200);

		System.out.println("popupend");
	}

	public Object showData(Vector data)
	{
		DefaultListModel dm = new DefaultListModel();

		for(int i=0;i<data.size();i++)
			dm.addElement(data.elementAt(i));

		list.setModel(dm);
		
		// pack and show (modal, blocks until closed)
		pack();
		// On a modal dialog this call returns only once the dialog is hidden again.
		setVisible(true);
		toFront();

		System.out.println("popupshow");
		
		// return the selected value
		Object retval = this.retval;
		this.retval = null;

		return retval;
	}

	public void actionPerformed(ActionEvent evt)
	{
		String cmd = evt.getActionCommand();

		// Only the OK button registers a command, "set". Closing the window from its frame hides
		// the dialog without touching retval, so showData returns null.
		if(cmd.equals("cancel"))
			cancel();
		else if(cmd.equals("set"))
			set();
	}

	public void cancel()
	{
		retval = null;
		setVisible(false);
	}

	  public void set()
	  {
		  // getSelectedValue gives null when nothing is selected, so OK with no selection returns
		  // null.
		  retval = list.getSelectedValue();
		  setVisible(false);
	  }
}
