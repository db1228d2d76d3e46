package com.cs.software.api;

/**
 * The engine that runs data flow services; handed to each service through init.
 */
public interface EngineIntf
{
}
