package jec.dto;

/**
 * A WebDAV contact.
 */
public class ExchangeContactDTO extends ExchangeDTO {
}
