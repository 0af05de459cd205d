package com.velronia.commonfx;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * The check model of {@link CheckComboBox} and {@link CheckListView}: one check flag per item of
 * the control's item list, with the checked items and indices kept as observable lists.
 */
class ListCheckModel<T> implements IndexedCheckModel<T> {
	private final ObservableList<T> items;
	private final Map<T, BooleanProperty> flags = new HashMap<T, BooleanProperty>();
	private final ObservableList<T> checkedItems = FXCollections.observableArrayList();
	private final ObservableList<Integer> checkedIndices = FXCollections.observableArrayList();

	ListCheckModel(ObservableList<T> items) {
		this.items = items;
		items.addListener((ListChangeListener<T>) c -> {
			flags.keySet().retainAll(items);
			refresh();
		});
	}

	/** The check flag of an item, bound by the check box cells */
	BooleanProperty flag(T item) {
		return flags.computeIfAbsent(item, k -> {
			BooleanProperty p = new SimpleBooleanProperty(false);
			p.addListener((o, was, now) -> refresh());
			return p;
		});
	}

	private void refresh() {
		ObservableList<T> ci = FXCollections.observableArrayList();
		ObservableList<Integer> cx = FXCollections.observableArrayList();
		for (int i = 0; i < items.size(); i++) {
			BooleanProperty p = flags.get(items.get(i));
			if (p != null && p.get()) { ci.add(items.get(i)); cx.add(i); }
		}
		if (!ci.equals(checkedItems)) checkedItems.setAll(ci);
		if (!cx.equals(checkedIndices)) checkedIndices.setAll(cx);
	}

	public int getItemCount() { return items.size(); }
	public ObservableList<T> getCheckedItems() { return checkedItems; }
	public void checkAll() { for (T t : items) flag(t).set(true); }
	public void clearCheck(T obj) { flag(obj).set(false); }
	public void clearChecks() { for (BooleanProperty p : flags.values()) p.set(false); }
	public boolean isEmpty() { return checkedIndices.isEmpty(); }
	public boolean isChecked(T obj) { return flags.containsKey(obj) && flags.get(obj).get(); }
	public void check(T obj) { flag(obj).set(true); }
	public T getItem(int index) { return items.get(index); }
	public int getItemIndex(T t) { return items.indexOf(t); }
	public ObservableList<Integer> getCheckedIndices() { return checkedIndices; }
	public void checkIndices(int... indices) { for (int i : indices) check(i); }
	public void clearCheck(int index) { clearCheck(items.get(index)); }
	public boolean isChecked(int index) { return isChecked(items.get(index)); }
	public void check(int index) { check(items.get(index)); }
}
