/*
 * Accumulates facets for three kinds of target (type, field and value), keyed per target by each
 * facet's key class, through a fluent self-typed API whose calls return the concrete builder B. A
 * facet is either added ready-made or started from a facet class, which opens a pending
 * FacetBuilder or FacetArrayBuilder in fFacetBuilder for the with... methods to fill in. The
 * pending facet is built and stored only when another facet is added or a target's facets are
 * removed, so getFacet and getFacets do not see it before then. A facet whose key is already
 * present is merged into an array when either side is an array facet, and otherwise replaces the
 * old one.
 */
package com.draritra.cobject;

import com.draritra.cobject.facet.Facet;
import com.draritra.cobject.facet.FacetArray;
import com.draritra.cobject.facet.FacetTargetKind;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.facet.IFacetArray;
import com.draritra.cobject.facet.IFieldFacetClass;
import com.draritra.cobject.facet.ITypeFacetClass;
import com.draritra.cobject.facet.IValueFacetClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbstractFacetBuilder<B extends AbstractFacetBuilder<B>> {

        /**
         * For each target kind, the facets stored so far keyed by IFacet.key(); a second facet
         * with the same key is merged or replaces the first, as decided in addFacet.
         */
        private final EnumMap<FacetTargetKind, Map<Class<?>, IFacet>> fFacets = new EnumMap<>(
                        FacetTargetKind.class);

        /**
         * The facet still being built, or null; at most one is pending at a time, and starting
         * another first builds and stores this one through checkFacetBuilder.
         */
        protected FacetBuilder<?> fFacetBuilder;

        protected Map<Class<?>, IFacet> getFacets(FacetTargetKind target) {
                // Creates and keeps an empty map on first use, so callers can put into the result
                // and never get null.
                return fFacets.computeIfAbsent(target, k -> new HashMap<>());
        }

        protected Collection<IFacet> removeFacets(FacetTargetKind target) {
                // Flushing first means a facet still pending for this target is stored and then
                // removed along with the rest.
                checkFacetBuilder();
                Map<Class<?>, IFacet> facets = fFacets.remove(target);
                // The returned values are a view of a map this builder no longer holds; a target
                // that has no facets yields an empty set.
                return facets == null ? Collections.emptySet() : facets.values();
        }

        /**
         * Reads stored facets only; a facet still pending in fFacetBuilder is not visible here.
         */
        protected IFacet getFacet(FacetTargetKind target, Class<?> key) {
                return getFacets(target).get(key);
        }

        protected B addFacet(FacetTargetKind target, IFacet facet) {
                if (facet == null)
                        throw new IllegalArgumentException("null facet");
                // Storing any pending facet first keeps call order: a facet started earlier is
                // merged before this one, so on a plain replace this later facet wins.
                checkFacetBuilder();

                IFacet existing = getFacet(target, facet.key());
                if (existing instanceof IFacetArray) {
                        // the existing facet is an array. Add this facet's value(s) to it.
                        IFacetArray existingArray = (IFacetArray) existing;
                        Object facetValue = facet.getFacetValue();
                        if (facetValue != null) {
                                // An array facet whose value is an array has its elements passed
                                // one by one, anything else is wrapped in a one-element array; an
                                // array facet holding {b, c} passes {b, c}, a plain facet holding
                                // x passes {x}. A null value adds nothing.
                                existingArray.addFacetValue(
                                                facet instanceof IFacetArray && facetValue.getClass().isArray() ? (Object[]) facetValue
                                                                : new Object[] { facetValue });
                        }
                } else if (existing != null && facet instanceof IFacetArray) {
                        // The new facet is an array. Add the existing facet's value to it.
                        Object existingValue = existing.getFacetValue();
                        // The existing plain value is carried into the new array before the array
                        // takes the key; a null existing value is dropped.
                        if (existingValue != null) {
                                ((IFacetArray) facet).addFacetValue(existingValue);
                        }
                        // This store bypasses replaceExistingFacet, so an override of it has no
                        // effect when an array facet takes over a plain one.
                        getFacets(target).put(facet.key(), facet);
                } else {
                        // Otherwise replace the existing value with this one.
                        replaceExistingFacet(target, facet);
                }
                return next();
        }

        /**
         * Replaces any existing facet with the specified facet on the specified
         * target. Override it if you want to do something fancy like prevent
         * replacement of an existing facet.
         *
         * @param target
         *                       the type class, or field to which the facet
         *                       applies
         * @param facet
         *                       the facet to add
         */
        protected void replaceExistingFacet(FacetTargetKind target, IFacet facet) {
                getFacets(target).put(facet.key(), facet);
        }

        protected B addFacet(FacetTargetKind target, CharSequence facetClassName) {
                // The named class must be assignable to the target's required facet class, with
                // interfaces accepted; an unknown name raises IllegalArgumentException.
                return addFacet(target, classFor(facetClassName, target.getRequiredFacetClass(), false,
                                "facet class"));
        }

        protected B addFacet(FacetTargetKind target, Class<?> facetClass) {
                // A class failing this check is rejected before the flush, so the earlier pending
                // builder stays pending.
                checkFacetClass(target, facetClass);
                checkFacetBuilder();
                // Only opens the builder; the facet itself is built later, when checkFacetBuilder
                // runs on the next add or remove.
                fFacetBuilder = new FacetBuilder<>(target, facetClass);
                return next();
        }

        protected B addFacetArray(FacetTargetKind target, CharSequence facetClassName) {
                return addFacetArray(target, classFor(facetClassName, target.getRequiredFacetClass(), false,
                                "facet class"));
        }

        protected B addFacetArray(FacetTargetKind target, Class<?> facetClass) {
                checkFacetClass(target, facetClass);
                checkFacetBuilder();
                // Same flow as the plain facet overload, but the pending builder collects a list
                // of values and defaults to the FacetArray implementation.
                fFacetBuilder = new FacetArrayBuilder<>(target, facetClass);
                return next();
        }

        protected B addTypeAttribute(IFacet facet) {
                return addFacet(FacetTargetKind.TYPE, facet);
        }

        protected B addTypeAttribute(Class<? extends ITypeFacetClass> facetClass) {
                return addFacet(FacetTargetKind.TYPE, facetClass);
        }

        protected B addTypeAttribute(Class<? extends ITypeFacetClass> facetClass, Object facetValue) {
                // addFacet leaves the new builder in fFacetBuilder, so the value is set on it
                // directly; the facet is still built only at the next flush.
                addFacet(FacetTargetKind.TYPE, facetClass);
                return fFacetBuilder.withFacetValue(facetValue);
        }

        protected B addTypeAttribute(CharSequence facetClassName) {
                return addFacet(FacetTargetKind.TYPE, facetClassName);
        }

        protected B addTypeFacetArray(Class<? extends ITypeFacetClass> facetClass) {
                return addFacetArray(FacetTargetKind.TYPE, facetClass);
        }

        protected B addTypeFacetArray(CharSequence facetClassName) {
                return addFacetArray(FacetTargetKind.TYPE, facetClassName);
        }

        protected B addFieldAttribute(IFacet facet) {
                return addFacet(FacetTargetKind.FIELD, facet);
        }

        protected B addFieldAttribute(Class<? extends IFieldFacetClass> facetClass) {
                return addFacet(FacetTargetKind.FIELD, facetClass);
        }

        protected B addFieldAttribute(Class<? extends IFieldFacetClass> facetClass, Object facetValue) {
                addFacet(FacetTargetKind.FIELD, facetClass);
                return fFacetBuilder.withFacetValue(facetValue);
        }

        protected B addFieldAttribute(CharSequence facetClassName) {
                return addFacet(FacetTargetKind.FIELD, facetClassName);
        }

        protected B addFieldFacetArray(Class<? extends IFieldFacetClass> facetClass) {
                return addFacetArray(FacetTargetKind.FIELD, facetClass);
        }

        protected B addFieldFacetArray(CharSequence facetClassName) {
                return addFacetArray(FacetTargetKind.FIELD, facetClassName);
        }

        protected B addValueFacet(IFacet facet) {
                return addFacet(FacetTargetKind.VALUE, facet);
        }

        protected B addValueFacet(Class<? extends IValueFacetClass> facetClass) {
                return addFacet(FacetTargetKind.VALUE, facetClass);
        }

        protected B addValueFacet(CharSequence facetClassName) {
                return addFacet(FacetTargetKind.VALUE, facetClassName);
        }

        protected B addValueFacetArray(Class<? extends IValueFacetClass> facetClass) {
                return addFacetArray(FacetTargetKind.VALUE, facetClass);
        }

        protected B addValueFacetArray(CharSequence facetClassName) {
                return addFacetArray(FacetTargetKind.VALUE, facetClassName);
        }

        public B withFacetImplementationClass(Class<? extends IFacet> implementationClass) {
                // A null target accepts a pending builder for any target; with nothing pending
                // this throws IllegalStateException, so a with... call has to follow an add call
                // that takes a class or class name.
                return requireFacetBuilder(null).withFacetImplementationClass(implementationClass);
        }

        public B withFacetImplementationClass(CharSequence implementationClassName) {
                return requireFacetBuilder(null).withFacetImplementationClass(implementationClassName);
        }

        public B withFacetValue(Object value) {
                return requireFacetBuilder(null).withFacetValue(value);
        }

        public B withFacetArrayElementImplementationClass(CharSequence facetElementImplementationClassName) {
                // The pending builder has to be an array builder; a plain facet builder is refused
                // with IllegalStateException.
                return requireFacetArrayBuilder(null)
                                .withFacetElementImplementationClass(facetElementImplementationClassName);
        }

        public B withFacetArrayElementImplementationClass(
                        Class<? extends IFacet> facetElementImplementationClass) {
                return requireFacetArrayBuilder(null)
                                .withFacetElementImplementationClass(facetElementImplementationClass);
        }

        public B withFacetArrayValue(Object value) {
                // Appends to the pending array's values rather than replacing them.
                return requireFacetArrayBuilder(null).addFacetValue(value);
        }

        public B withFacetArrayValues(Object... values) {
                return requireFacetArrayBuilder(null).addFacetValues(values);
        }

        @SuppressWarnings("unchecked")
        protected B next() {
                return (B) this;
        }

        protected void checkFacetBuilder() {
                if (fFacetBuilder != null) {
                        IFacet facet = fFacetBuilder.build();
                        FacetTargetKind target = fFacetBuilder.fTarget;
                        // Cleared before addFacet so the checkFacetBuilder call inside addFacet
                        // finds nothing pending and does not recurse.
                        fFacetBuilder = null;
                        addFacet(target, facet);
                }
        }

        protected FacetBuilder<?> requireFacetBuilder(FacetTargetKind target) {
                // A non-null target also requires the pending builder to be for that target; every
                // caller in this class passes null.
                if ((fFacetBuilder == null) || (target != null && fFacetBuilder.fTarget != target))
                        throw new IllegalStateException();
                return fFacetBuilder;
        }

        @SuppressWarnings("unchecked")
        protected FacetArrayBuilder<ITypeFacetClass> requireFacetArrayBuilder(FacetTargetKind target) {
                if (!(fFacetBuilder instanceof FacetArrayBuilder)
                                || (target != null && fFacetBuilder.fTarget != target))
                        throw new IllegalStateException();
                // The type argument is not checked at run time; callers only use methods of the
                // builder that return B.
                return (FacetArrayBuilder<ITypeFacetClass>) fFacetBuilder;
        }

        private static void checkFacetClass(FacetTargetKind target, Class<?> facetClass) {
                // Interfaces are accepted here, and the error text names the target through
                // lowercaseName.
                checkClass(facetClass, target.getRequiredFacetClass(), false,
                                "facet classes attached to a " + target.lowercaseName());
        }

        /**
         * Finds the class with the specified name and checks that it is a subclass of the
         * required class.
         *
         * @param className
         *            the name of the specified class
         * @param requiredClass
         *            the required class
         * @param noInterface if true don't allow the class to be an interface
         * @param name
         *            a "human-friendly" name to use when reporting errors
         * @return the specified class
         *
         * @throws IllegalArgumentException
         *             if no class with the specified name is found, or if it does not
         *             extend or implement the required class
         */
        static <T> Class<? extends T> classFor(CharSequence className, Class<T> requiredClass,
                        boolean noInterface, String name) {

                try {
                        // Class.forName loads and initializes the named class; only
                        // ClassNotFoundException is turned into IllegalArgumentException, other
                        // loading errors pass through unchanged.
                        return checkClass(Class.forName(className.toString()), requiredClass, noInterface, name);
                } catch (ClassNotFoundException e) {
                        throw new IllegalArgumentException("can't create " + name + ": " + className, e);
                }
        }

        @SuppressWarnings("unchecked")
        static <T> Class<? extends T> checkClass(Class<?> clazz, Class<T> requiredClass,
                        boolean noInterface, String name) {

                // Fails for an interface when noInterface is set, even one that extends
                // requiredClass, and for any class not assignable to requiredClass; the message
                // wording also follows noInterface.
                if ((noInterface && clazz.isInterface()) || !requiredClass.isAssignableFrom(clazz))
                        throw new IllegalArgumentException(name + ": " + clazz
                                        + (noInterface ? " must implement " : " must extend or implement ")
                                        + requiredClass);
                // The cast is sound once the isAssignableFrom check above has passed.
                return (Class<? extends T>) clazz;
        }

        /**
         * Collects the data needed to build a single facet.
         */
        protected class FacetBuilder<T> {
                /**
                 * The facet class handed to the factory when the facet is built.
                 */
                protected final Class<? extends T> fClass;
                protected final FacetTargetKind fTarget;

                /**
                 * Used by build unless a withFacetImplementationClass call replaces it.
                 */
                protected Class<? extends IFacet> fImplementationClass = Facet.class;
                /**
                 * Stays null unless withFacetValue is called; build passes it on as it is.
                 */
                protected Object fValue;

                protected FacetBuilder(FacetTargetKind target, Class<? extends T> facetClass) {
                        if (facetClass == null || target == null)
                                throw new NullPointerException();
                        // A class that passed checkFacetClass can still be refused here by the
                        // target's own rule, and by then the earlier pending builder has already
                        // been stored.
                        if (!target.isAllowedFacetClass(facetClass))
                                throw new IllegalArgumentException(
                                                facetClass.getName() + " is not a valid " + target + " facet class");

                        fClass = facetClass;
                        fTarget = target;
                }

                /**
                 * Unlike the name overload, this one does not check the class against IFacet or
                 * refuse interfaces.
                 */
                protected B withFacetImplementationClass(Class<? extends IFacet> implementationClass) {
                        fImplementationClass = implementationClass;
                        return next();
                }

                protected B withFacetImplementationClass(CharSequence implementationClassName) {
                        fImplementationClass = classFor(implementationClassName, IFacet.class, true,
                                        "facet implementation class");
                        return next();
                }

                protected B withFacetValue(Object value) {
                        fValue = value;
                        return next();
                }

                protected IFacet build() {
                        // Creates a new facet from the current fields on each call;
                        // checkFacetBuilder calls it once and then drops the builder.
                        return Facet.newFacetFor(fImplementationClass, fClass, fValue);
                }
        }

        /**
         * Collects the data needed to build a facet array.
         */
        protected class FacetArrayBuilder<T> extends FacetBuilder<T> {
                /**
                 * Values in the order added; null never gets in because addFacetValue refuses it.
                 */
                private final List<Object> fValues = new ArrayList<>();
                /**
                 * Implementation class for the array's elements, handed to
                 * FacetArray.newFacetArrayFor at build time.
                 */
                private Class<? extends IFacet> fElementImplementationClass = Facet.class;

                protected FacetArrayBuilder(FacetTargetKind target, Class<? extends T> facetClass) {
                        super(target, facetClass);
                        // Replaces the inherited Facet default so that the built facet is an array
                        // unless changed.
                        fImplementationClass = FacetArray.class;
                }

                @Override
                protected B withFacetImplementationClass(CharSequence implementationClassName) {
                        return withFacetImplementationClass(classFor(implementationClassName, IFacetArray.class,
                                        true, "facet array implementation class"));
                }

                @Override
                protected B withFacetImplementationClass(Class<? extends IFacet> implementationClass) {
                        // The class must be a concrete class assignable to IFacetArray; an
                        // interface or any other type raises IllegalArgumentException.
                        fImplementationClass = checkClass(implementationClass, IFacetArray.class, true,
                                        "facet array implementation class");
                        return next();
                }

                protected B withFacetElementImplementationClass(CharSequence facetElementImplementationClassName) {
                        return withFacetElementImplementationClass(
                                        classFor(facetElementImplementationClassName, IFacet.class, true,
                                                        "facet array element implementation class"));
                }

                protected B withFacetElementImplementationClass(
                                Class<? extends IFacet> facetElementImplementationClass) {
                        fElementImplementationClass = checkClass(facetElementImplementationClass,
                                        IFacet.class, true, "facet array element implementation class");
                        return next();
                }

                protected B addFacetValue(Object value) {
                        if (value == null)
                                throw new IllegalArgumentException("facet array values may not be null");
                        fValues.add(value);
                        return next();
                }

                protected B addFacetValues(Object... values) {
                        // A null array adds nothing; a null element throws midway, leaving that
                        // call's earlier elements already added.
                        if (values != null) {
                                for (Object v : values)
                                        addFacetValue(v);
                        }
                        return next();
                }

                /**
                 * Setting the value here appends the array's elements: withFacetArrayValue(a)
                 * followed by withFacetValue(new Object[] {b, c}) leaves the values a, b, c.
                 */
                @Override
                protected B withFacetValue(Object value) {
                        if (value == null)
                                throw new IllegalArgumentException("facet array does not allow null values");
                        // Null and non-array values are refused with IllegalArgumentException; a
                        // single value goes through addFacetValue instead.
                        if (!value.getClass().isArray())
                                throw new IllegalArgumentException(
                                                "facet array value must be an array (call addFacetValue to add a value to the array)");
                        addFacetValues((Object[]) value);
                        return next();
                }

                @Override
                protected IFacetArray build() {
                        // toArray hands over a copy of the values as they stand at build time.
                        return FacetArray.newFacetArrayFor(fImplementationClass, fElementImplementationClass,
                                        fClass, fValues.toArray());
                }
        }

}
