/*
 * Describes one extraction rule: the symbol a value is stored under, the source path it is read
 * from (with XML namespace declarations stripped at construction), and the adapter rules applied
 * to it. A rule is composite when it is built around a ListProducingAdapterRule. Composite symbols
 * can be given a random suffix and later have it stripped. Rules are made through the static
 * createRule methods or through Builder.
 */
package com.glide.transform.transformer;

import com.glide.transform.adapter.AdapterRule;
import com.glide.transform.adapter.ListProducingAdapterRule;
import com.glide.transform.transformer.xml.util.XmlNamespaceClipper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * JAXB binds the fields directly rather than going through the getters.
 */
@XmlAccessorType ( XmlAccessType.FIELD )
public class TransformerRule
{
    // Separates a symbol from the random suffix added by postfixSymbol.
    private static final String SYMBOL_POSTFIX_DELIMITER = "@!%!@";
    private final String fId;
    private final String fName;
    private final String fSymbol;
    private final String fPath;
    private final List<AdapterRule> fAdapterRules;
    // True for rules built around a ListProducingAdapterRule. With the id/name constructor, true
    // when the first adapter is one.
    private final boolean fIsComposite;

    public static TransformerRule createRule( final String symbol, final String path, final AdapterRule adapter )
    {
        return new TransformerRule( symbol, path, adapter );
    }

    public static TransformerRule createRule( final String symbol, final String path )
    {
        // Path only, no adapters, non-composite.
        return new TransformerRule( symbol, path, (AdapterRule) null );
    }

    public static TransformerRule createRule( final String symbol, final AdapterRule adapter )
    {
        return new TransformerRule( symbol, null, adapter );
    }

    // A composite rule with no path; the adapter supplies the values.
    public static TransformerRule createRule( final String symbol, final ListProducingAdapterRule adapter )
    {
        return new TransformerRule( symbol, null, adapter );
    }

    @SuppressWarnings({"UnusedParameters", "UnusedDeclaration"})
    public static TransformerRule createRule( final String id, final String name, final String symbol, final String path, final List<AdapterRule> adapters )
    {
        // The only overload that sets id and name. It copies the adapter list rather than keeping
        // the caller's.
        return new TransformerRule( id, name, symbol, path, adapters );
    }

    public static TransformerRule createRule( final String symbol )
    {
        // The cast selects the non-composite constructor.
        return new TransformerRule( symbol, null, (AdapterRule)null );
    }

    private TransformerRule( final String symbol, final String path, final ListProducingAdapterRule adapter )
    {
        fId = null;
        fName = null;
        fSymbol = symbol;

        // strip namespace declarations from xpath queries.
        fPath = XmlNamespaceClipper.stripNamespaceFromXPath( path );

        if ( adapter == null )
        {
            // A null adapter gives an empty list, so rules made this way do not return null from
            // getAdapterRules.
            fAdapterRules = new ArrayList<AdapterRule>( 0 );
        }
        else
        {
            fAdapterRules = new ArrayList<AdapterRule>( 1 );
            fAdapterRules.add( adapter );
        }
        fIsComposite = true;
    }

    private TransformerRule( final String symbol, final String path, final AdapterRule adapter )
    {
        fId = null;
        fName = null;
        fSymbol = symbol;

        // strip namespace declarations from xpath queries.
        fPath = XmlNamespaceClipper.stripNamespaceFromXPath( path );

        if ( adapter == null )
        {
            fAdapterRules = new ArrayList<AdapterRule>( 0 );
        }
        else
        {
            fAdapterRules = new ArrayList<AdapterRule>( 1 );
            fAdapterRules.add( adapter );
        }
        fIsComposite = false;
    }

    TransformerRule( final String id, final String name, final String symbol, final String path, final List<AdapterRule> adapters )
    {
        fId = id;
        fName = name;
        fSymbol = symbol;

        // strip namespace declarations from xpath queries.
        fPath = XmlNamespaceClipper.stripNamespaceFromXPath( path );

        fAdapterRules = (adapters == null) ? new ArrayList<AdapterRule>( 0 ) : new ArrayList<AdapterRule>( adapters );
        // Composite only when the first adapter is list-producing; later adapters are not checked.
        // A null or empty list gives a non-composite rule.
        fIsComposite = adapters != null && adapters.size() > 0 && adapters.get( 0 ) instanceof ListProducingAdapterRule;
    }

    private TransformerRule( final Builder ruleBuilder )
    {
        fId = ruleBuilder.fId;
        fName = ruleBuilder.fName;
        fSymbol = ruleBuilder.fSymbol;

        // strip namespace declarations from xpath queries.
        fPath = XmlNamespaceClipper.stripNamespaceFromXPath( ruleBuilder.fPath );

        // Keeps the builder's own list object rather than a copy.
        fAdapterRules = ruleBuilder.fAdapterRules;
        fIsComposite = ruleBuilder.fIsComposite;
    }

    // Empty Constructor to fulfill serialization requirements
    private TransformerRule()
    {
        // Unlike the other constructors, this one leaves the adapter list null.
        fId = null;
        fName = null;
        fSymbol = null;
        fPath = null;
        fAdapterRules = null;
        fIsComposite = false;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getId()
    {
        return fId;
    }

    public String getName()
    {
        return fName;
    }

    public String getSymbol()
    {
        return fSymbol;
    }

    public String getPath()
    {
        return fPath;
    }

    public boolean isComposite()
    {
        return fIsComposite;
    }

    public List<AdapterRule> getAdapterRules()
    {
        return fAdapterRules;
    }

    // Collects adapter rules for one symbol and path. adapterRules() hands the AdapterRuleBuilder
    // base class this builder's list. Id and name are optional and are set through the with
    // methods.
    public static class Builder extends AdapterRuleBuilder<TransformerRule.Builder>
    {
        String fId;
        String fName;
        @SuppressWarnings ( "FinalVariableMayBeAssignedInLoop" )
        final String fSymbol;
        final String fPath;

        /**
         * Shared with each rule built from this builder, since build() passes it on without
         * copying.
         */
        private final ArrayList<AdapterRule> fAdapterRules = new ArrayList<AdapterRule>();

        private boolean fIsComposite;

        public static Builder create( final String symbol, final String path, final AdapterRule adapter )
        {
            return new TransformerRule.Builder( symbol, path, adapter );
        }

        public static Builder create( final String symbol, final String path )
        {
            return new TransformerRule.Builder( symbol, path, (AdapterRule)null );
        }

        public static Builder create( final String symbol, final String path, final ListProducingAdapterRule adapter ) {
            return new TransformerRule.Builder(symbol, path, adapter);
        }

        public static Builder create( final String symbol, final AdapterRule adapter )
        {
            return new TransformerRule.Builder( symbol, null, adapter );
        }

        public static Builder create( final String symbol, final String path, final List<AdapterRule> adapters )
        {
            // Non-composite even when the first adapter is list-producing, unlike the id/name
            // createRule overload.
            return new TransformerRule.Builder( symbol, path, adapters );
        }

        public static Builder create( final String symbol )
        {
            return new TransformerRule.Builder( symbol, null, (AdapterRule) null );
        }

        Builder( final  String symbol, final String path, final ListProducingAdapterRule adapter ) {
            fSymbol = symbol;

            // strip namespace declarations from xpath queries.
            fPath = XmlNamespaceClipper.stripNamespaceFromXPath( path );

            if (null != adapter) {
                thenAdaptWith(adapter);
            }
            // Same composite marking as the matching private TransformerRule constructor.
            fIsComposite = true;
        }

        Builder( final String symbol, final String path, final AdapterRule adapter )
        {
            fSymbol = symbol;

            // strip namespace declarations from xpath queries.
            fPath = XmlNamespaceClipper.stripNamespaceFromXPath( path );

            if (null != adapter)
            {
                thenAdaptWith( adapter );
            }

            fIsComposite = false;
        }

        Builder( final String symbol, final String path, final List<AdapterRule> adapterRules )
        {
            fSymbol = symbol;

            // strip namespace declarations from xpath queries.
            fPath = XmlNamespaceClipper.stripNamespaceFromXPath( path );

            if ( null != adapterRules )
            {
                thenAdaptWith( adapterRules );
            }

            fIsComposite = false;
        }

        public Builder withId( final String id )
        {
            fId = id;
            return this;
        }

        public Builder withName( final String name )
        {
            fName = name;
            return this;
        }

        public TransformerRule build()
        {
            // Shrinks capacity to the current adapter count before the list is handed to the rule.
            fAdapterRules.trimToSize();
            return new TransformerRule( this );
        }

        @Override
        protected ArrayList<AdapterRule> adapterRules()
        {
            return fAdapterRules;
        }
    }

    // Used for composite rules when a converter produces multiple properties. We postfix with randomness
    // just in case multiple similar properties happen to get extracted at the same time.
    static String postfixSymbol( final String symbol )
    {
        // Appends the delimiter and a random double, e.g. "name" becomes "name@!%!@0.42...".
        // Math.random makes clashes unlikely but not impossible.
        return symbol + SYMBOL_POSTFIX_DELIMITER + Math.random();
    }

    // Removes temporary postfix added when the rule in question is composite.
    // A symbol is composite when it produces multiple properties.
    static String stripSymbol( final String symbol )
    {
        final int index = symbol.indexOf( SYMBOL_POSTFIX_DELIMITER );
        // The check is strict greater-than, so a symbol that starts with the delimiter is returned
        // unchanged. Otherwise everything from the first delimiter on is dropped, e.g.
        // "name@!%!@0.42" gives "name".
        if ( index > 0 )
        {
            return symbol.substring( 0, index );
        }
        return symbol;
    }

    /**
     * @return {name='...', symbol='...', path='...'}
     */
    @Override
    @SuppressWarnings ( "StringBufferReplaceableByString")
    public String toString()
    {
        // Null fields print as 'null'; the id and the adapters are not included.
        final StringBuilder sb = new StringBuilder( "{" );
        sb.append( "name='" ).append( getName() ).append( '\'' );
        sb.append( ", " );
        sb.append( "symbol='" ).append( getSymbol() ).append( '\'' );
        sb.append( ", " );
        sb.append( "path='" ).append( getPath() ).append( '\'' );
        sb.append( '}' );
        return sb.toString();
    }
}
