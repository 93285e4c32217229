/*
 * Enumerates ten symbol constants with no attached data or behavior.
 */
package com.dp.uberelevatorapp.ui

enum class ProfileSymbol { Bell, Person, Mail, Phone, Sync, Shield, Document, Arrow, Chevron, Logout }
