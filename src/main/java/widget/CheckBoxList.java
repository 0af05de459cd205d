package widget;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * A list that shows check boxes; clicking a row ticks or unticks its box
 */
@SuppressWarnings("serial")
public class CheckBoxList<E extends JCheckBox> extends JList<E> {

	public CheckBoxList(Vector<E> boxes) {
		super(boxes);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new ListCellRenderer<E>() {
			@Override
			public Component getListCellRendererComponent(JList<? extends E> list, E box, int index, boolean selected, boolean focused) {
				box.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
				box.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
				box.setEnabled(list.isEnabled());
				return box;
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
					E box = getModel().getElementAt(index);
					box.setSelected(!box.isSelected());
					repaint(getCellBounds(index, index));
				}
			}
		});
	}
}
