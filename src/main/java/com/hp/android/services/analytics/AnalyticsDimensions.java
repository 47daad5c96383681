/*
 * Fixed catalogue of custom dimensions, each pairing a slot index (1 to 5) with a display name and
 * a scope whose numeric id getScopeId() exposes; every current entry is session scoped.
 */
package com.hp.android.services.analytics;

public enum AnalyticsDimensions {

	// Session Level Dimensions
	CONNECTION_TYPE(1, "Connection Type", Scope.SESSION_LEVEL), 
	PRINT_PATH(2, "Print Path", Scope.SESSION_LEVEL),
	PRINTER(3, "Printer", Scope.SESSION_LEVEL),
	SOURCE(4, "Source", Scope.SESSION_LEVEL),
	ACTIVATION(5, "Activation", Scope.SESSION_LEVEL);
	
	
	private final Integer index;
	private final String name;
	private final Scope scope;
	
	private AnalyticsDimensions(Integer index, String name, Scope scope) {
		this.index = index;
		this.name = name;
		this.scope = scope;
	}
	
	public Integer getIndex() {
		return index;
	}
	
	public Integer getScopeId() {
		return scope.getValue();
	}
	/**
	 * Returns the display name, the same text as toString().
	 */
	public String getValue() {
		return name;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	enum Scope {
		/**
		 * Numeric scope ids are visitor 1, session 2 and page 3.
		 */
		VISITOR_LEVEL(1), SESSION_LEVEL(2), PAGE_LEVEL(3);
		
		private final int id;
		Scope(int id) {
			this.id = id;
		}
		public int getValue() {
			return id;
		}
	}
}
