/*
 * Lists the custom dimensions with their slot index, display label and scope. toString and getName
 * both return the label.
 */
package com.hp.android.services.analytics;

public enum CustomDimension
{
    /**
     * Indexes run from 1 to 5, and every entry is session-scoped, so getScopeValue returns 2 for
     * each.
     */
    CONNECTION_TYPE(1, "Connection Type", DimensionScope.SESSION_LEVEL),
    PRINT_PATH(2, "Print Path", DimensionScope.SESSION_LEVEL),
    PRINTER(3, "Printer", DimensionScope.SESSION_LEVEL),
    SOURCE(4, "Source", DimensionScope.SESSION_LEVEL),
    ACTIVATION(5, "Activation", DimensionScope.SESSION_LEVEL);

    private final Integer index;
    private final String label;
    private final DimensionScope scope;

    CustomDimension(Integer index, String label, DimensionScope scope)
    {
        this.index = index;
        this.label = label;
        this.scope = scope;
    }

    public Integer getIndex()
    {
        return index;
    }

    public Integer getScopeValue()
    {
        return scope.getValue();
    }

    public String getName()
    {
        return label;
    }

    @Override
    public String toString()
    {
        return label;
    }

    /**
     * Scope levels with numeric values 1 to 3, exposed through the outer enum's getScopeValue.
     */
    enum DimensionScope
    {
        VISITOR_LEVEL(1), SESSION_LEVEL(2), PAGE_LEVEL(3);

        private final int value;

        DimensionScope(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

}
