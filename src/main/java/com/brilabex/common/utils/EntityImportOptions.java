package com.brilabex.common.utils;

/**
 * Options of an entity import, handed on to the value conversions.
 */
public class EntityImportOptions {
}
