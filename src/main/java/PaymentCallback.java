public final class PaymentCallback {

    public final void onPaymentResult(boolean success) {
        System.out.println("GameScreen.gs.isPayed ===" + GameController.instance.unlockState);
        if (success) {
            // This is read as (not in 151, 9 or 11) || lastState != 151. The item for optionIndex
            // is granted only then. From state 151, 9 or 11 with lastState 151, unlockState is set
            // instead and level 1 loads, since showing the dialog paused the game (hideNotify).
            if (GameController.instance.state != 151 && GameController.instance.state != 9 && GameController.instance.state != 11 || GameController.instance.lastState != 151) {
                switch (GameController.instance.optionIndex) {
                    case 0:
                        Hero.doubleDamage = true;
                        break;
                    case 1:
                        Hero.unusedFlagL = true;
                        break;
                    case 2:
                        Hero.unusedFlagM = true;
                }

                GameController.instance.state = 9;
            } else {
                GameController.instance.unlockState = 1;
                GameController.instance.level = 1;
                GameController.instance.state = 150;
            }

            // Progress is saved on every success.
            GameController.instance.saveProgress();
            System.out.println("callback-----\u652f\u4ed8\u6210\u529f");
        } else {
            // The same test is used on failure. Either state becomes 11, or the menu canvas goes
            // back to its main menu.
            if (GameController.instance.state != 151 && GameController.instance.state != 9 && GameController.instance.state != 11 || GameController.instance.lastState != 151) {
                GameController.instance.state = 11;
            } else {
                Myzx.menuCanvas.screenState = 0;
            }

            System.out.println("callback-----\u672a\u5b8c\u6210\u652f\u4ed8");
        }

    }
}
