package com.zallevia.dlad;

import com.lorlador.LorladorOfferActivity;

/**
 * 支持积分墙插入的Activity
 * 
 *
 */
public class JyfOfferActivity extends LorladorOfferActivity {

}
