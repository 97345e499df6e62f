package com.draritra.cobject.path;

import com.glide.path.IPath;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.glide.path.PathTree;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.ComplexValueList;
import com.draritra.cobject.IComplexObject;
import com.draritra.cobject.IComplexObjectFieldValue;
import com.draritra.cobject.IComplexValue;
import com.draritra.cobject.IComplexValueList;
import com.draritra.cobject.IFaceted;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Flattens a complex object or value list into a PathTree of leaf values, optionally filtered by a
 * predicate.
 */
public class ComplexObjectPathResolver {

    private final Predicate<IFaceted> fFilter;

    /**
     * @param filter predicate to check the values against. if the filter returns true the value will be
     * added to the tree. false will filter out the value from the resulting tree.
     * NOTE: parent values which pass the filter may contain child values which are filtered out.
     */
    public ComplexObjectPathResolver(Predicate<IFaceted> filter) {
        // A null filter keeps every value.
        fFilter = filter;
    }

    public PathTree<Object> toPathTree(ComplexValueList complexValueCollection) {
        PathTree<Object> pathTree = new PathTree<>();
        toPathTree(complexValueCollection, Path.EMPTY_PATH, pathTree);
        return pathTree;
    }

    private void toPathTree(ComplexValueList complexValueCollection, IPath basePath, PathTree pathTree) {
        if (complexValueCollection == null) {
            return;
        }
        for (Iterator it = complexValueCollection.entryIterator(); it.hasNext(); ) {
            IComplexValueList.Entry entry = (IComplexValueList.Entry)it.next();
            IComplexValue complexValue = entry.getEntryValue();

            //Is this value worth keeping according to the filter?
            if (fFilter != null && !fFilter.test(complexValue)) {
                continue;
            }

            // Collections recurse using each entry's own segment. Non-collection parents recurse
            // into their ComplexObject value. Leaves are stored at basePath/segment.
            ComplexObjectType type = complexValue.getType();
            if (type.isParentType()) {
                if (type.isCollectionType()) {
                    toPathTree((ComplexValueList)complexValue, basePath.childPath(entry.getEntrySegment()), pathTree);
                } else {
                    toPathTree(((ComplexObject)complexValue.getValue()), basePath.childPath(entry.getEntrySegment()), pathTree);
                }
            } else {
                pathTree.put(basePath.childPath(entry.getEntrySegment()), complexValue.getValue());
            }
        }
    }
    public PathTree<Object> toPathTree(IComplexObject co) {
        PathTree<Object> pathTree = new PathTree<>();
        toPathTree(co, Path.EMPTY_PATH, pathTree);
        return pathTree;
    }

    private void toPathTree(IComplexObject co, IPath basePath, PathTree<Object> pathTree) {

        if (co == null){
            return;
        }
        //Move through all fields and find any inner fields recursively and convert them to proper path in the tree
        for(IComplexObjectFieldValue fieldValue : co.getFacetedChildren()){

            // Null-valued fields are dropped before the filter runs, so the filter never receives
            // them.
            if (fieldValue.getValue()==null) {
                continue;
            }
            //Is this value worth keeping according to the filter?
            if (fFilter != null && !fFilter.test(fieldValue)) {
                continue;
            }
            PathSegment key = PathSegment.segmentFor(fieldValue.key());

            if( !fieldValue.getType().isParentType()){ // Primitive Non Array field
                pathTree.put(basePath.childPath(key), fieldValue.getValue());
                continue;
            }

            // Parse Complex Array to identify x,y,z array notation if any ("": [{"":,""}]
            // [{"":,""}]

            if( fieldValue.getType().isCollectionType()){
                // Array elements are stored as leaves at key/0, key/1 and so on, without
                // recursion, even when they are complex objects.
                if (fieldValue.getValue().getClass().isArray()) {
                    Object[] valArray = (Object[]) fieldValue.getValue();

                    int index = 0;
                    for (Object childValue : valArray){
                        IPath segmentsPath = basePath.childPath(key);
                        //Adds index to the collection
                        IPath path = segmentsPath.childPath(PathSegment.segmentFor(index));
                        pathTree.put(path, childValue );
                        index++;
                    }
                } else if (fieldValue.getValue() instanceof List) {
                    // ComplexValueList is also a List, so it must be tested first. Its items keep
                    // their entry segments instead of positional indexes.
                    if (fieldValue.getValue() instanceof ComplexValueList) {
                        toPathTree(((ComplexValueList)fieldValue.getValue()), basePath.childPath(key), pathTree);
                    } else {
                        int index = 0;
                        List childList = (List<?>) fieldValue.getValue();

                        for (Object childValue : childList) {
                            //Adds index to the collection and recursive if child is complex object
                            IPath path = basePath.childPath(key, PathSegment.segmentFor(index));
                            if (childValue instanceof ComplexObject) {
                                toPathTree((ComplexObject) childValue, path , pathTree);
                            } else {
                                pathTree.put(path , childValue );
                            }
                            index++;
                        }

                    }
                }
            }else {
                //Complex Field Non Array
                toPathTree( ((ComplexObject) fieldValue.getValue()), basePath.childPath(key), pathTree);
            }
        }
    }



    /**
     * Matches any Item containing at least 1 facet of a specific type.
     */
    public static class WithAnyFacet implements Predicate<IFaceted> {

        private final String[] fFacets;

        public WithAnyFacet(String... facets) {
            fFacets = facets;
        }

        @Override
        public boolean test(IFaceted iFaceted) {
            // Looks up facets including parent ones (true) and passes when at least one is found.
            return !iFaceted.getFacetsForClasses(true, fFacets).isEmpty();
        }
    }

    /**
     * Matches any Item which contains all of the facets listed.
     */
    public static class WithAllFacets implements Predicate<IFaceted> {

        private final String[] fFacets;

        public WithAllFacets(String... facets) {
            fFacets = facets;
        }

        @Override
        public boolean test(IFaceted iFaceted) {
            // Passes when the number of facets found, parents included, equals the number of names
            // given.
            return (iFaceted.getFacetsForClasses(true, fFacets).size() == fFacets.length);
        }
    }
}
