package com.lanvino.common.controller.contact.buddy;

/** The vCard of an IM contact as the IM manager reports it. */
public class VCard {
}
