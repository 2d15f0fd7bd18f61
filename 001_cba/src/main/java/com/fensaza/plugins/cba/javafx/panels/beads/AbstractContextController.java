package com.fensaza.plugins.cba.javafx.panels.beads;

import com.fensaza.plugins.cba.context.Context;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.fxml.Initializable;

/**
 * This class is an abstract class used to manage common tasks for controllers
 * that wraps a Context object. Currently the only thing it does is remove
 * itself from the context as a listener upon a close request event from the
 * context.
 */
public abstract class AbstractContextController implements PropertyChangeListener, Initializable
{
	/**
	 * A context that provides global data access to this controller and its
	 * children.
	 */
	protected Context context;
	
	/**
	 * Constructor for abstract context controller. 
	 * 
	 * @param context The context associated with this controller.
	 */
	public AbstractContextController(Context context)
	{
		// A null context is rejected up front because every other method, including the listener
		// registration below, dereferences it.
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		this.context = context;
		// Registering in the constructor means the listener is live before initialize runs, so
		// subclasses may receive events early.
		this.context.addPropertyChangeListener(this);
	}
	
	/**
	 * Delegates to propertyChangeImpl and handles a close request event if 
	 * there is one.
	 */
	@Override
	public final void propertyChange(PropertyChangeEvent evt)
	{
		switch (evt.getPropertyName())
		{
		case "closeRequestChange":
			// Unboxing assumes closeRequestChange always carries a non-null Boolean; a null new
			// value throws here.
			boolean closeRequest = (Boolean) evt.getNewValue();
			if (closeRequest == true)
			{
				// The close request only detaches this controller; the event is still passed to
				// propertyChangeImpl below.
				context.removePropertyChangeListener(this);
			}
		}
		// Runs for every event, including the close request that just removed this listener.
		propertyChangeImpl(evt);
	}
	
	/**
	 * Default behaviour is a no-op, override if you must.
	 * 
	 * @param evt The property change event.
	 */
	public void propertyChangeImpl(PropertyChangeEvent evt)
	{
		
	}

	/**
	 * A method for removing this instance as a listener from context.
	 */
	public void dispose()
	{
		if (context != null)
		{
			context.removePropertyChangeListener(this);
		}
	}
}
