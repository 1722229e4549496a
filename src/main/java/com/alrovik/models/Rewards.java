/*
 * Reward figures: point counts are int, while the percentage, the amount and the order limits are
 * float.
 */
package com.alrovik.models;

public class Rewards {
    public int userPoints;
    public int earn_point;
    public int rewardPoint;
    public float rewardPercentage;
    public int rewardPoints;
    public float rewardAmount;
    public float minimum_order;
    public float miximum_value;
}
