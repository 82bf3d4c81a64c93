/*
 * Makes a set of Checkable buttons act as a radio group: checking one unchecks the rest, and a
 * click that leaves a button unchecked checks it again. The constructor tags each View with its
 * index and routes ToggleButton and SpinnerToggleIcon clicks through one CompositeOnClickListener
 * whose first listener is this group; listeners added later share it.
 */
package com.ixsaza.common.view;

import android.view.View;
import android.widget.Checkable;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class ToggleGroup implements View.OnClickListener {
	final List<Checkable> _toggleButtons;
	final CompositeOnClickListener _compositeOnClickListener;
	/**
	 * SpinnerToggleIcon members, also kept in _toggleButtons, returned as is by
	 * spinnerToggleButtons().
	 */
	List<Checkable> _spinnerToggleButtons = new ArrayList<>();

	public ToggleGroup(Checkable[] toggleButtons)
	{
		_toggleButtons = new ArrayList<>();
		_compositeOnClickListener = new CompositeOnClickListener();
		_compositeOnClickListener.addOnClickListener(this);

		for (int i = 0; i < toggleButtons.length; i++)
		{
			if (toggleButtons[i] instanceof View) {
				// store buttons group index
				((View) toggleButtons[i]).setTag(Integer.valueOf(i));
			}

			if (toggleButtons[i] instanceof ToggleButton) {
				((ToggleButton) toggleButtons[i]).setOnClickListener(_compositeOnClickListener);
			}
			else if (toggleButtons[i] instanceof SpinnerToggleIcon) {
				((SpinnerToggleIcon) toggleButtons[i]).setToogleClickListener(_compositeOnClickListener);
				_spinnerToggleButtons.add(toggleButtons[i]);
			}

			_toggleButtons.add(toggleButtons[i]);
		}
	}

	public List<Checkable> spinnerToggleButtons() {
		return _spinnerToggleButtons;
	}

	public void addClickListener(View.OnClickListener listener) {
		_compositeOnClickListener.addOnClickListener(listener);
	}

	public void clearListeners() {
		_compositeOnClickListener.clearAll();
	}

	public void onClick(View view)
	{
		int index = 0;
		Checkable checkable = (Checkable) view;

		if (view instanceof View) {
			// Reads the index tag set in the constructor, so a view that was not passed in here
			// has no usable tag.
			index = (Integer) view.getTag();
		}

		// Unchecking skips the clicked button's own index.
		if (checkable.isChecked())
		{
			for (int i = 0; i < _toggleButtons.size(); i++)
			{
				if (i == index) {
					continue;
				}

				Checkable toggleButton = _toggleButtons.get(i);
				if (toggleButton != null) {
					toggleButton.setChecked(false);
				}
			}
		}
		else {
			checkable.setChecked(true);
		}
	}
}
