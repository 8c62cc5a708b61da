package jec.dto;

import java.io.Serializable;

/**
 * A part of a WebDAV SEARCH query: a filter or a sort order.
 */
public abstract class QueryCondition implements Serializable {
}
