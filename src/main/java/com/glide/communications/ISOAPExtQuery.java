/*
 * String constants, each a name beginning with a double underscore; IRemoteGlideRecord inherits
 * them all by extending this interface.
 */
package com.glide.communications;

public interface ISOAPExtQuery {
    String __LIMIT = "__limit";
    String __ORDER_BY = "__order_by";
    String __ORDER_BY_DESC = "__order_by_desc";
    String __ENCODED_QUERY = "__encoded_query";
    String __EXCLUDE_COLUMNS = "__exclude_columns";
    String __LAST_ROW = "__last_row";
    String __FIRST_ROW = "__first_row";
    String __USE_VIEW = "__use_view";
}
